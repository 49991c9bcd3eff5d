/*
 * Starts the program through the Swing Application Framework, which calls startup once the launch
 * is under way, where the single main view is built and shown in its own frame.
 */
package mt;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class MindTagsApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // The view receives this application instance, and show places it in the framework-managed
        // main frame.
        show(new MindTagsView(this));
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        Application.launch(MindTagsApp.class, args);
    }
}
