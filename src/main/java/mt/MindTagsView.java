/*
 * Keeps a folder of plain-text notes, one file per name, and edits one note at a time in a single
 * window. A name typed into the text field and confirmed with Enter selects the note, and its text
 * is loaded into the text area. The field currentFileName holds the open note's name and is shared
 * by every handler. Switching notes saves the text area to the previous name before loading the
 * new one; clicking the field, the save button and closing the window also save. Each save moves
 * the existing .txt to .bak before writing, and the folder comes from NoteFolder in
 * config/MindTagsConfig.txt or defaults to MindTags under the user's home.
 */
package mt;

import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.swing.JFrame;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class MindTagsView extends FrameView {
    /**
     * Name of the note whose text is in the text area, without folder or extension; the empty
     * string means no note is open, and then saveText and loadText do nothing.
     */
    String currentFileName = "";
    /**
     * Name that was current before the last Enter, kept so its text can be written out just before
     * the new note loads.
     */
    String oldFileName = "";
    String lastTextFieldOnEnter = "";    
    private File currentFile;
    /**
     * Folder path taken from the config or the default; every note's .txt and .bak files live
     * directly inside it.
     */
    private String ideaFolderName;
    private File ideaFolder;

    public MindTagsView(SingleFrameApplication app) {
        super(app);
        initComponents();      
        // The config path is relative, so it resolves against the working directory; a missing or
        // unreadable file is only printed and leaves p empty, which falls through to the default
        // folder.
        Properties p = new Properties();
        try
        {
            FileInputStream in = new FileInputStream("config/MindTagsConfig.txt");
            p.load(in);   
            in.close();
        }
        catch (Exception ex) 
        { 
            System.out.println(ex);
        }
        if (p.containsKey("NoteFolder"))
        {
            ideaFolderName = p.getProperty("NoteFolder");
        } else
        {
            // For a home of /home/u this gives /home/u/MindTags/.
            String userHome =  System.getProperty("user.home");
            ideaFolderName = userHome + "/MindTags/";
        }
        ideaFolder = new File(ideaFolderName);
        // mkdirs also creates missing parent folders, so later saves have somewhere to write.
        if(!ideaFolder.exists()) { ideaFolder.mkdirs(); }
        // The cast relies on setComponent in initComponents having placed mainPanel inside the
        // view's JFrame, so initComponents has to run before this line.
        JFrame mainFrame = (JFrame)mainPanel.getTopLevelAncestor();

        mainFrame.addWindowListener(new WindowAdapter() {
            @Override 
            public void windowClosing(WindowEvent e) 
            {
                // Closing the window saves the open note; with no note open the check skips the
                // save.
                if (!currentFileName.equals(""))
                {
                    saveText(currentFileName);
                }
            }
        });

        // Passing null centres the frame on the screen, once pack() has given it its size.
        mainFrame.pack();
        mainFrame.setLocationRelativeTo(null);
    }
 


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jTextField1 = new javax.swing.JTextField();
        jTextField1.requestFocusInWindow();
        jButton2 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        // This button minimises the window; jButton2 saves the open note and jButton4 rereads it
        // from disk.
        jButton1 = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        menuBar = new javax.swing.JMenuBar();

        mainPanel.setMinimumSize(new java.awt.Dimension(100, 100));
        // This preferred size is what pack() in the constructor uses for the first window size.
        mainPanel.setPreferredSize(new java.awt.Dimension(500, 326));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(MindTagsView.class);
        jTextField1.setText(resourceMap.getString("jTextField1.text")); // NOI18N
        jTextField1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jTextField1.setMargin(new java.awt.Insets(0, 1, 0, 0));
        jTextField1.setMaximumSize(new java.awt.Dimension(200, 28));
        jTextField1.setMinimumSize(new java.awt.Dimension(200, 28));
        jTextField1.setPreferredSize(new java.awt.Dimension(200, 28));
        jTextField1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTextField1MousePressed(evt);
            }
        });
        jTextField1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextField1KeyPressed(evt);
            }
        });
        // The field and the three buttons share row 0, in columns 0 to 3, each anchored top-left
        // with a 15-pixel top gap.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(15, 10, 0, 0);
        mainPanel.add(jTextField1, gridBagConstraints);

        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
        gridBagConstraints_1.gridx = 1;
        gridBagConstraints_1.gridy = 0;
        gridBagConstraints_1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_1.insets = new java.awt.Insets(15, 6, 0, 0);
        mainPanel.add(jButton2, gridBagConstraints_1);

        jButton4.setText(resourceMap.getString("jButton4.text")); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
        gridBagConstraints_2.gridx = 2;
        gridBagConstraints_2.gridy = 0;
        gridBagConstraints_2.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_2.insets = new java.awt.Insets(15, 6, 0, 0);
        mainPanel.add(jButton4, gridBagConstraints_2);

        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
        gridBagConstraints_3.gridx = 3;
        gridBagConstraints_3.gridy = 0;
        gridBagConstraints_3.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints_3.insets = new java.awt.Insets(15, 6, 0, 0);
        mainPanel.add(jButton1, gridBagConstraints_3);

        // The outer pane shows no scroll bars of its own; the inner jScrollPane1 does the
        // scrolling, and the oversized preferred size below makes the outer pane ask for all spare
        // room.
        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane2.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane2.setAutoscrolls(true);
        jScrollPane2.setHorizontalScrollBar(null);
        jScrollPane2.setMinimumSize(new java.awt.Dimension(400, 200));
        jScrollPane2.setPreferredSize(new java.awt.Dimension(9999, 9999));

        // With line wrap on and one column, the width comes from the viewport, so lines wrap at
        // the window edge on word boundaries.
        jTextArea1.setColumns(1);
        jTextArea1.setLineWrap(true);
        jTextArea1.setText(resourceMap.getString("jTextArea1.text")); // NOI18N
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jTextArea1.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        jTextArea1.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jTextArea1.setMinimumSize(new java.awt.Dimension(4, 4));
        jScrollPane1.setViewportView(jTextArea1);

        jScrollPane2.setViewportView(jScrollPane1);

        java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 1;
        // Spanning five columns puts the text area under the whole top row; fill BOTH with the
        // only non-zero weights gives it all extra space when the window is resized.
        gridBagConstraints_4.gridwidth = 5;
        gridBagConstraints_4.gridheight = 2;
        gridBagConstraints_4.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_4.ipadx = 4;
        gridBagConstraints_4.ipady = 4;
        gridBagConstraints_4.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints_4.weightx = 0.1;
        gridBagConstraints_4.weighty = 0.1;
        gridBagConstraints_4.insets = new java.awt.Insets(10, 10, 15, 10);
        mainPanel.add(jScrollPane2, gridBagConstraints_4);

        setComponent(mainPanel);
        setMenuBar(menuBar);
    }// </editor-fold>//GEN-END:initComponents

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // Rereads the saved file and drops unsaved edits; if the file does not exist the area is
        // cleared, and with no note open nothing changes.
        loadText(currentFileName);
        System.out.println("REVERT");
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        System.out.println("SAVE");
        if (!currentFileName.equals(""))
        {
            saveText(currentFileName);
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jTextField1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextField1KeyPressed
        if(evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            String newFileName = jTextField1.getText();

            System.out.println("DOUBLE ENTER");

            // Focus moves to the text area with the caret at the end so typing continues after
            // existing text; loadText sets the caret again once the new text is in.
            jTextArea1.requestFocus();
            jTextArea1.setCaretPosition(jTextArea1.getText().length());
            lastTextFieldOnEnter = newFileName;

            oldFileName = currentFileName;
            currentFileName = newFileName;
            System.out.println("ENTER");
            
            //Save the text to the oldFileName first
            saveText(oldFileName);

            //Then load the next file
            loadText(currentFileName);
        }
}//GEN-LAST:event_jTextField1KeyPressed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        JFrame mainFrame = (JFrame)mainPanel.getTopLevelAncestor();
        mainFrame.setExtendedState(JFrame.ICONIFIED);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jTextField1MousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTextField1MousePressed
        // Clicking the field saves the open note and clears the field for a new name;
        // currentFileName keeps its value until Enter is pressed.
        if (!currentFileName.equals(""))
        {
            saveText(currentFileName);
        }
        jTextField1.setText("");
    }//GEN-LAST:event_jTextField1MousePressed

    //Load text from a given file name
    private void loadText(String fileToLoad)
    {
        if (!fileToLoad.equals(""))
        {
            System.out.println(ideaFolder);
            String newFilePath = ideaFolder.getPath()+System.getProperty("file.separator")+fileToLoad+".txt";
            File newFile = new File(newFilePath);
            if(newFile.exists())
            {
                try
                {
                    InputStreamReader input = new InputStreamReader(new FileInputStream(newFile),"utf-8");
                    BufferedReader reader = new BufferedReader(input);
                    String textToWrite = "";
                    String newTextLine = "";
                    // readLine strips line endings and each line gets "\n" appended, so CRLF files
                    // come back with LF only and a file without a final newline gains one.
                    while (newTextLine!= null)
                    {
                        newTextLine = reader.readLine();
                        if (newTextLine != null)
                        {
                            textToWrite += newTextLine + "\n";
                        }
                    }
                    reader.close();
                    jTextArea1.setText(textToWrite); 
                    jTextArea1.setCaretPosition(jTextArea1.getText().length());

                }
                catch(Exception e)
                {
                    // No note is open then, so the text area is not saved over the unread file.
                    System.out.println(e);
                    currentFileName = "";
                }
            } else
            {
                // A missing file gives an empty area, so a new name starts a blank note that is
                // created on its first save.
                jTextArea1.setText("");
            }            
        } 
    }

    //Save text to a given file name, keeping the previous version as .bak
    private void saveText(String newFileName)
    {
        if (!newFileName.equals(""))
        {
            String newFilePath = ideaFolder.getPath()+System.getProperty("file.separator")+newFileName+".txt";
            String backupFilePath = ideaFolder.getPath()+System.getProperty("file.separator")+newFileName+".bak";
            File newFile = new File(newFilePath);

            // Moving the current .txt aside first leaves the .bak holding the text as it was
            // before this save; when there is no .txt yet, nothing is moved and no .bak appears.
            newFile.renameTo(new File(backupFilePath));
            try
            {
                newFile.createNewFile();
                System.out.println("Creating new file");
                // FileOutputStream truncates any file still at this path, so the whole text area
                // replaces its contents; the text is written as UTF-8, matching what loadText
                // reads.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(newFile),"utf-8");
                BufferedWriter fbw = new BufferedWriter(writer);
                fbw.write(jTextArea1.getText());
                fbw.flush();
                fbw.close();
                System.out.println("Closing file");
            }
            catch (Exception e)
            {
                // A failed write is only printed; the name stays current, so later saves try the
                // same path again.
                System.out.println(e.getMessage());
            }
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    // End of variables declaration//GEN-END:variables

}
