/*
 * Launches the real application once for the whole class, with user.home pointed at a temporary
 * folder, and drives it only through its widgets. Every test shares that running instance, the
 * frame and the two widgets found at launch, so notes written by one test stay on disk for the
 * next. Widget actions go through edt, which waits for them to finish, so assertions see the
 * finished handlers and files. Ordering matters only for the window-closing test: it ends the
 * application, so it must run last.
 */
package mt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Drives the launched application through its own widgets, with user.home in a temporary folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MindTagsViewTest {
    /**
     * Shared temporary home; the application's MindTags note folder is created inside it, and read
     * resolves paths against it.
     */
    @TempDir static Path home;
    /**
     * Released by TestApp.ready once the framework has finished starting; launch blocks on it
     * before it looks up any widget.
     */
    static final CountDownLatch ready = new CountDownLatch(1);
    static final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Written on the framework's thread in end and read by the test thread after ended.await,
     * hence volatile.
     */
    static volatile String noteAtEnd;
    static JFrame frame;
    /**
     * The first JTextField and JTextArea reached in find's depth-first walk of the frame.
     */
    static JTextField name;
    static JTextArea area;

    /** The application as it runs, but its end records the closed note instead of ending the JVM. */
    public static class TestApp extends MindTagsApp {
        @Override protected void ready() { ready.countDown(); }
        /**
         * Reads the note before counting down, so the content is in place when the waiting test
         * wakes. There is no call to super, so the JVM keeps running after the close.
         */
        @Override protected void end() { noteAtEnd = read("shut.txt"); ended.countDown(); }
    }

    @BeforeAll static void launch() throws Exception {
        // Has to be set before launch so that startup builds its note folder under the temporary
        // home.
        System.setProperty("user.home", home.toString());
        Application.launch(TestApp.class, new String[0]);
        assertTrue(ready.await(30, TimeUnit.SECONDS));
        frame = Application.getInstance(TestApp.class).getMainFrame();
        name = find(frame, JTextField.class, null);
        area = find(frame, JTextArea.class, null);
    }

    /**
     * Depth-first search that returns the first match or null. A non-null text casts the candidate
     * to AbstractButton, so text is only usable when type is a button type.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            // Frame content sits several containers deep, for example under the root and content
            // panes, hence the recursion.
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * invokeAndWait runs r on the event thread and blocks until it returns, so any file written
     * inside a handler exists afterwards.
     */
    static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static void open(String note) throws Exception {
        edt(() -> {
            name.setText(note);
            // dispatchEvent delivers this Enter key press synchronously to the field's listeners,
            // just as typing a name and pressing Enter would.
            name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    /**
     * doClick fires the button's actions synchronously. A label with no matching button makes find
     * return null and the test fail with a NullPointerException.
     */
    static void click(String label) throws Exception { edt(() -> find(frame, AbstractButton.class, label).doClick()); }

    /**
     * Returns null for a missing file, so tests can tell a missing note from an empty one.
     */
    static String read(String note) {
        try {
            Path p = home.resolve("MindTags/" + note);
            return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test void startOpensCentredTitledWindowAndCreatesNoteFolder() {
        assertTrue(frame.isShowing());
        assertEquals("MindTags", frame.getTitle());
        for (String label : new String[] {"Save", "Revert", "Minimize"}) assertNotNull(find(frame, AbstractButton.class, label));
        assertEquals("", name.getText());
        assertEquals("", area.getText());
        assertTrue(Files.isDirectory(home.resolve("MindTags")));
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A three-pixel tolerance absorbs rounding when an odd-sized frame is centred.
        assertEquals(screen.width / 2.0, frame.getX() + frame.getWidth() / 2.0, 3);
        assertEquals(screen.height / 2.0, frame.getY() + frame.getHeight() / 2.0, 3);
    }

    /**
     * Runs in a separate JVM because the running instance already read its home and config. The
     * config points at a nested path whose parents do not exist yet.
     */
    @Test void noteFolderComesFromConfigWithParentsCreated(@TempDir Path dir) throws Exception {
        Path notes = dir.resolve("a/b/notes");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/MindTagsConfig.txt"), "NoteFolder=" + notes + "\n");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir,
                "mt.MindTagsApp").directory(dir.toFile()).inheritIO().start();
        try {
            // Polls for up to 300 × 100 ms, which is 30 seconds, for the configured folder to
            // appear.
            for (int i = 0; i < 300 && !Files.isDirectory(notes); i++) Thread.sleep(100);
            assertTrue(Files.isDirectory(notes));
            assertFalse(Files.exists(dir.resolve("MindTags")));
        } finally {
            // Kills the child process in every outcome, so it never outlives the test.
            p.destroyForcibly().waitFor();
        }
    }

    @Test void enterSavesOpenNoteThenShowsNamedNote() throws Exception {
        // The CRLF line break and the non-ASCII file name check that the note is read as UTF-8.
        // The expected "α\nβ\n" shows that each line comes back with a single \n.
        Files.writeString(home.resolve("MindTags/grüße.txt"), "α\r\nβ", StandardCharsets.UTF_8);
        open("first");
        edt(() -> area.setText("one"));
        open("grüße");
        assertEquals("one", read("first.txt"));
        assertEquals("α\nβ\n", area.getText());
        open("fresh");
        assertEquals("", area.getText());
        assertNull(read("fresh.txt"));
        click("Save");
        assertEquals("", read("fresh.txt"));

        open("");
        edt(() -> area.setText("nowhere"));
        click("Save");
        assertNull(read(".txt"));
        assertEquals("", read("fresh.txt"));

        // A directory named like a note, so that opening "shelf" meets something that is not a
        // readable file.
        Files.createDirectory(home.resolve("MindTags/shelf.txt"));
        open("fresh");
        edt(() -> area.setText("mine"));
        open("shelf");
        click("Save");
        assertEquals("mine", read("fresh.txt"));
        assertTrue(Files.isDirectory(home.resolve("MindTags/shelf.txt")));
    }

    @Test void saveWritesTextAndKeepsPreviousAsBak() throws Exception {
        open("kept");
        edt(() -> area.setText("v1 é"));
        click("Save");
        edt(() -> area.setText("v2"));
        click("Save");
        assertEquals("v2", read("kept.txt"));
        assertEquals("v1 é", read("kept.bak"));
    }

    @Test void revertReloadsFromDiskOrLeavesTextWithNoNote() throws Exception {
        open("undo");
        edt(() -> area.setText("saved"));
        click("Save");
        edt(() -> area.setText("unsaved"));
        click("Revert");
        assertEquals("saved\n", area.getText());
        Path note = home.resolve("MindTags/undo.txt").toRealPath();
        // /proc/self/fd lists this process's open descriptors as symbolic links, so the check only
        // works on Linux.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try { return Files.readSymbolicLink(fd).equals(note); } catch (Exception e) { return false; }
            }), "the reverted note's file is left open");
        }

        open("");
        edt(() -> area.setText("stays"));
        click("Revert");
        assertEquals("stays", area.getText());
    }

    @Test void minimizeIconifiesWindow() throws Exception {
        click("Minimize");
        // Masks the state because ICONIFIED may be combined with other bits. The next line
        // restores the window for later tests.
        assertEquals(Frame.ICONIFIED, frame.getExtendedState() & Frame.ICONIFIED);
        edt(() -> frame.setExtendedState(Frame.NORMAL));
    }

    @Test void clickingNameFieldSavesAndClearsButKeepsNoteOpen() throws Exception {
        open("clicked");
        edt(() -> area.setText("typed"));
        edt(() -> name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
        assertEquals("typed", read("clicked.txt"));
        assertEquals("", name.getText());
        edt(() -> area.setText("later"));
        click("Save");
        assertEquals("later", read("clicked.txt"));
    }

    /**
     * Integer.MAX_VALUE sorts after every other test, because unannotated tests take a default
     * order value lower than that.
     */
    @Test @Order(Integer.MAX_VALUE) void closingWindowSavesBeforeExit() throws Exception {
        open("shut");
        edt(() -> area.setText("bye"));
        // WINDOW_CLOSING sets off the framework's exit path, which ends by calling TestApp.end.
        edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals("bye", noteAtEnd);
    }
}
