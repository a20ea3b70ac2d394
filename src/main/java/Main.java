/*
 * Builds a Swing window that collects Xbox 360 ISO and XEX paths into a list, then walks that list
 * one entry at a time to fetch a title update for each one. For each entry it reads a 4-byte
 * Media-ID from a fixed file offset and sends it to a JSON web API. A reported update is
 * downloaded through a Download object that this frame observes. Each download's status callback
 * moves the walk on to the next entry. The shared state is the path vector behind the list, the
 * index of the entry being processed, and a last-status guard that stops one finished download
 * from being handled twice. The output folder and a first-run flag persist in user Preferences
 * under the keys "OUT" and "FIRST".
 */
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.json.JSONObject;

/**
 * Main window and the Observer of the active Download; update() is what carries the batch forward
 * after each download reaches a final status.
 */
public class Main extends JFrame implements Observer {

    static final String AppTitle = "XBOX360 Games Easy Updater";
    /**
     * Backing store for jList1; every add and clear handler mutates this vector and then hands it
     * back to setListData, so list and vector stay the same object. Paths are appended without
     * de-duplication, so adding the same file twice queues it twice.
     */
    final Vector<String> filelist = new Vector<>(0);
    /**
     * Preferences node for the package of this class; "OUT" holds the output folder and "FIRST"
     * marks whether the first-run prompt has been shown.
     */
    Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    /**
     * Replaced for each entry that gets downloaded; update() reads its status, progress and last
     * error, so it must be assigned before the observer is registered.
     */
    private Download selectedDownload;
    /**
     * Last status value handled in update(); it keeps a repeated notification with the same status
     * from showing the dialog again or calling GoNext twice. It is reset to 0 before each new
     * entry.
     */
    private short last_value = 0;
    /**
     * Index into jList1's model of the entry currently being processed; set to 0 when a run starts
     * and advanced only by GoNext.
     */
    private int current_download = 0;

    public Main() {
        // Components must exist before the title, icon and position are set, and pack() inside
        // initComponents gives the frame the size that setLocationRelativeTo needs.
        initComponents();
        try {
            // The relative name resolves against the package of Main, which has none, so it points
            // at the same Icons folder as the absolute "/Icons/..." paths used below. A missing
            // icon only leaves the default window icon, because the exception is swallowed.
            Image im = ImageIO.read(getClass().getResource("Icons/icon.png"));
            if (im != null) {
                setIconImage(im);
            }
        } catch (Exception ex) {
        }
        this.setTitle(AppTitle);
        // A null argument centres the packed frame on the screen.
        this.setLocationRelativeTo(null);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        jFileChooser1 = new JFileChooser();
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jTextField2 = new JTextField();
        jButton9 = new JButton();
        jToolBar1 = new JToolBar();
        jButton1 = new JButton();
        jButton7 = new JButton();
        jButton2 = new JButton();
        jSeparator5 = new JToolBar.Separator();
        jToggleButton1 = new JToggleButton();
        jSeparator6 = new JToolBar.Separator();
        jButton5 = new JButton();
        jButton3 = new JButton();
        jSeparator7 = new JToolBar.Separator();
        jButton6 = new JButton();
        jScrollPane1 = new JScrollPane();
        jList1 = new JList<>();
        jProgressBar1 = new JProgressBar();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jMenuItem3 = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        jMenuItem5 = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        jMenuItem6 = new JMenuItem();
        jMenu2 = new JMenu();
        jMenuItem9 = new JMenuItem();
        jSeparator3 = new JPopupMenu.Separator();
        jCheckBoxMenuItem3 = new JCheckBoxMenuItem();
        jMenuItem4 = new JMenuItem();
        jSeparator4 = new JPopupMenu.Separator();
        jCheckBoxMenuItem1 = new JCheckBoxMenuItem();
        jMenu3 = new JMenu();
        jMenuItem12 = new JMenuItem();
        jMenuItem13 = new JMenuItem();

        // jPanel1 is never added to the frame; it is passed as the message of the Settings option
        // dialog in jMenuItem9ActionPerformed.
        jLabel2.setText("Output folder:");

        jTextField2.setToolTipText("The folder where to save your downloaded TU files");

        jButton9.setText("...");
        jButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the folder field grows from a preferred width of 344 and the "..." button
        // keeps its natural width beside it, while the label sits alone on the row above.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jTextField2, GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton9))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Vertically, the field is fixed at 25 pixels and the button is allowed to stretch to
        // match it, because the inner parallel group is not resizable (false).
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(jLabel2)
                                .addGap(2, 2, 2)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(jButton9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, 0))
        );

        // Closing the window ends the JVM directly, with no confirmation; only the Exit menu item
        // and the Exit button ask first.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // The saved output folder is loaded and the first-run prompt is shown only once the window
        // is open.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        // The toolbar is fixed in place and has no border; its visibility is toggled later from
        // the Edit menu.
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setBorderPainted(false);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/Icons/Add.png")));
        jButton1.setToolTipText("Add ISO or XEX file(s)");
        jButton1.setFocusable(false);
        jButton1.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton1);

        jButton7.setIcon(new ImageIcon(getClass().getResource("/Icons/Folder.png")));
        jButton7.setToolTipText("Add JTAG/RGH rip folder");
        jButton7.setFocusable(false);
        jButton7.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton7.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton7);

        jButton2.setIcon(new ImageIcon(getClass().getResource("/Icons/Scan.png")));
        jButton2.setToolTipText("Scan folder");
        jButton2.setFocusable(false);
        jButton2.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton2.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton2);
        jToolBar1.add(jSeparator5);

        jToggleButton1.setIcon(new ImageIcon(getClass().getResource("/Icons/mute.png")));
        jToggleButton1.setToolTipText("Silent mode");
        jToggleButton1.setFocusable(false);
        jToggleButton1.setHorizontalTextPosition(SwingConstants.CENTER);
        jToggleButton1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jToggleButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jToggleButton1);
        jToolBar1.add(jSeparator6);

        jButton5.setIcon(new ImageIcon(getClass().getResource("/Icons/Network.png")));
        jButton5.setToolTipText("Check for Updates");
        jButton5.setFocusable(false);
        jButton5.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton5.setVerticalTextPosition(SwingConstants.BOTTOM);
        // The mouse handler attached here has an empty body, so the button's work happens only
        // through the action listener.
        jButton5.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jButton5MousePressed(evt);
            }
        });
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton5);

        jButton3.setIcon(new ImageIcon(getClass().getResource("/Icons/RB-Empty.png")));
        jButton3.setToolTipText("Clear list");
        jButton3.setFocusable(false);
        jButton3.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton3.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton3);
        jToolBar1.add(jSeparator7);

        jButton6.setIcon(new ImageIcon(getClass().getResource("/Icons/Close.png")));
        jButton6.setToolTipText("Exit");
        jButton6.setFocusable(false);
        jButton6.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton6.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton6);

        jScrollPane1.setViewportView(jList1);

        jProgressBar1.setStringPainted(true);

        jMenu1.setText("File");

        jMenuItem1.setIcon(new ImageIcon(getClass().getResource("/Icons/Add.png")));
        jMenuItem1.setText("Add ISO or XEX file(s)");
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuItem2.setIcon(new ImageIcon(getClass().getResource("/Icons/Folder.png")));
        jMenuItem2.setText("Add JTAG/RGH rip folder");
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem2);

        jMenuItem3.setIcon(new ImageIcon(getClass().getResource("/Icons/Scan.png")));
        jMenuItem3.setText("Scan folder");
        jMenuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem3);
        jMenu1.add(jSeparator1);

        jMenuItem5.setIcon(new ImageIcon(getClass().getResource("/Icons/Network.png")));
        jMenuItem5.setText("Check for Updates");
        // The press and release handlers have empty bodies; the check starts only from the action
        // listener.
        jMenuItem5.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jMenuItem5MousePressed(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                jMenuItem5MouseReleased(evt);
            }
        });
        jMenuItem5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem5);
        jMenu1.add(jSeparator2);

        jMenuItem6.setIcon(new ImageIcon(getClass().getResource("/Icons/Close.png")));
        jMenuItem6.setText("Exit");
        jMenuItem6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem6);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Edit");

        jMenuItem9.setIcon(new ImageIcon(getClass().getResource("/Icons/Document.png")));
        jMenuItem9.setText("Settings");
        jMenuItem9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem9ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem9);
        jMenu2.add(jSeparator3);

        // Starts selected because the toolbar starts visible; jCheckBoxMenuItem3ActionPerformed
        // keeps the two in step after that.
        jCheckBoxMenuItem3.setSelected(true);
        jCheckBoxMenuItem3.setText("Show buttons panel");
        jCheckBoxMenuItem3.setIcon(new ImageIcon(getClass().getResource("/Icons/My-Computer.png")));
        jCheckBoxMenuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMenuItem3ActionPerformed(evt);
            }
        });
        jMenu2.add(jCheckBoxMenuItem3);

        jMenuItem4.setIcon(new ImageIcon(getClass().getResource("/Icons/RB-Empty.png")));
        jMenuItem4.setText("Clear list");
        jMenuItem4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem4);
        jMenu2.add(jSeparator4);

        jCheckBoxMenuItem1.setText("Silent mode");
        jCheckBoxMenuItem1.setIcon(new ImageIcon(getClass().getResource("/Icons/mute.png")));
        jCheckBoxMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMenuItem1ActionPerformed(evt);
            }
        });
        jMenu2.add(jCheckBoxMenuItem1);

        jMenuBar1.add(jMenu2);

        jMenu3.setText("?");

        jMenuItem12.setIcon(new ImageIcon(getClass().getResource("/Icons/Chat.png")));
        jMenuItem12.setText("About");
        jMenuItem12.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem12ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem12);

        jMenuItem13.setIcon(new ImageIcon(getClass().getResource("/Icons/Info.png")));
        jMenuItem13.setText("Guide");
        jMenuItem13.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem13ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem13);

        jMenuBar1.add(jMenu3);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The toolbar, the list and the progress bar all share the full width; the toolbar has a
        // default width of 613.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, 613, Short.MAX_VALUE)
                        .addComponent(jScrollPane1)
                        .addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Top to bottom: a toolbar 31 pixels tall, the list taking all spare height (default 238),
        // and a progress bar 25 pixels tall.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0))
        );

        pack();
    }

    @Override
    public void update(Observable obs, Object value) {
        switch (selectedDownload.getStatus()) {
            case -1:
                if (last_value != -1) {
                    last_value = -1;
                    JOptionPane.showMessageDialog(null, "Unable to download the selected title update!\nThe download process returned the following error description:\n" + selectedDownload.getLastError(), "Download Error", JOptionPane.ERROR_MESSAGE);
                }
                jProgressBar1.setValue(0);
                super.setTitle(AppTitle);
                super.setEnabled(true);
                break;
            case 0:
                super.setTitle("Downloading the selected title update, please wait...");
                try {
                    // The progress value is cast to int for the bar; if reading it throws, the bar
                    // drops to 0 and the message is printed rather than shown.
                    jProgressBar1.setValue((int) selectedDownload.getProgress());
                } catch (Exception e) {
                    jProgressBar1.setValue(0);
                    System.out.println(e.getMessage());
                }
                break;
            case 1:
                if (last_value != 1) {
                    last_value = 1;
                    // GoNext starts the next entry's lookup from within this callback, so the
                    // whole batch advances through these notifications.
                    GoNext();
                }
                super.setTitle(AppTitle);
                break;
            case 2:
                if (last_value != 2) {
                    last_value = 2;
                    JOptionPane.showMessageDialog(null, "Download aborted by user.", "Download Aborted", JOptionPane.WARNING_MESSAGE);
                }
                jProgressBar1.setValue(0);
                super.setTitle(AppTitle);
                super.setEnabled(true);
                break;
        }
    }

    /**
     * Clears the bar and advances current_download. If entries remain, it resets last_value so the
     * next download's final status is handled again, then processes that entry. Otherwise it
     * reports completion and re-enables the frame that was disabled when the run started. Example:
     * with 3 entries, finishing index 2 makes the index 3, and 3 < 3 is false, so the run ends.
     */
    private void GoNext() {
        jProgressBar1.setValue(0);
        current_download++;
        if (current_download < jList1.getModel().getSize()) {
            last_value = 0;
            CheckTUforElementAt(current_download);
        } else {
            JOptionPane.showMessageDialog(null, "Process completed!", AppTitle, JOptionPane.INFORMATION_MESSAGE);
            super.setEnabled(true);
        }
    }

    /**
     * Processes one list entry: reads its Media-ID, asks the API about it, and either starts a
     * download or moves on. Every failure branch offers Continue (option index 0, which calls
     * GoNext) or Abort (which re-enables the frame and stops). If a download is started, it is
     * update() rather than this method that later calls GoNext.
     */
    private void CheckTUforElementAt(int index) {
        String ISO = jList1.getModel().getElementAt(index).toString();
        // Takes the text after the last platform separator as the game's display name; for
        // "D:\Games\Halo.iso" on Windows this gives "Halo.iso". With no separator, lastIndexOf
        // returns -1 and the +1 keeps the whole string.
        String GameTitle = ISO.substring(ISO.lastIndexOf(File.separatorChar) + 1, ISO.length());
        super.setTitle("Getting Media-ID from " + GameTitle + ", please wait...");
        String MediaID = GetMediaID(ISO);
        // GetMediaID reports failures as text starting with "ERROR", so this prefix check is the
        // only way to tell a read failure from a real hex ID.
        if (!MediaID.startsWith("ERROR")) {
            super.setTitle("Media-ID found, now searching for available updates...");
            // The hex Media-ID is sent as the ID query parameter. A null result means the request
            // failed for any reason, including timeout, a bad URL or an HTTP error.
            String response = JSONRequest("http://apps.updater-home.example/XGEU/API.php?ID=" + MediaID + "&pass=YOUR_API_PASSWORD");
            if (response != null) {
                JSONObject j = JSONObject.fromObject(response);
                // A reply without a "status" key takes the "API returned no status!" branch. "ok"
                // and "Not Found" are the only values handled directly; any other status text is
                // shown as an API error.
                if (j.containsKey("status")) {
                    if (j.getString("status").equals("ok")) {
                        // With silent mode checked, the || short-circuits and the confirmation
                        // dialog is never shown, so every update found is downloaded. Otherwise
                        // the dialog fills in the title, date and size taken from the reply.
                        if (jCheckBoxMenuItem1.isSelected() || JOptionPane.showConfirmDialog(null, "The latest update available for " + GameTitle + " is called " + j.getString("title") + ",\ndates back to " + j.getString("date") + " and has a size of " + j.getString("size") + ".\nDo you want to download it now?", "Update Found!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                            try {
                                URL u = new URL(j.getString("url"));
                                // The saved output folder, or the user's home directory if none is
                                // saved, with a separator appended so the download path ends in a
                                // folder separator.
                                String filepath = prefs.get("OUT", System.getProperty("user.home")) + File.separator;
                                selectedDownload = new Download(u, filepath);
                                // Registers this frame so that update() receives the download's
                                // status changes.
                                selectedDownload.addObserver(this);
                            } catch (Exception e) {
                                // Building the URL or starting the Download failed; choosing
                                // Continue skips this entry and keeps the batch going.
                                if (JOptionPane.showOptionDialog(null, "Unable to download the selected title update!\nThe download process returned the following error description:\n" + e.getLocalizedMessage(), "Download Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{"Continue", "Abort"}, 0) == 0) {
                                    GoNext();
                                } else {
                                    JOptionPane.showMessageDialog(null, "Process aborted by user!", "Process Aborted", JOptionPane.WARNING_MESSAGE);
                                    super.setEnabled(true);
                                }
                            }
                        } else {
                            // The user declined the download, so the title is reset and the batch
                            // moves on without treating this as an error.
                            super.setTitle(AppTitle);
                            GoNext();
                        }
                    } else if (j.getString("status").equals("Not Found")) {
                        super.setTitle("No update available for " + GameTitle + ".");
                        // A missing update is announced with a dialog only outside silent mode;
                        // the batch continues either way.
                        if (!jCheckBoxMenuItem1.isSelected()) {
                            JOptionPane.showMessageDialog(null, "There is no update available for " + GameTitle + ".", "Update Not Found!", JOptionPane.WARNING_MESSAGE);
                        }
                        GoNext();
                    } else if (JOptionPane.showOptionDialog(null, "API returned the following error message:\n" + j.getString("status"), "Critical Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{"Continue", "Abort"}, 0) == 0) {
                        GoNext();
                    } else {
                        JOptionPane.showMessageDialog(null, "Process aborted by user!", "Process Aborted", JOptionPane.WARNING_MESSAGE);
                        super.setEnabled(true);
                    }
                } else if (JOptionPane.showOptionDialog(null, "API returned no status!", "Critical Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{"Continue", "Abort"}, 0) == 0) {
                    GoNext();
                } else {
                    JOptionPane.showMessageDialog(null, "Process aborted by user!", "Process Aborted", JOptionPane.WARNING_MESSAGE);
                    super.setEnabled(true);
                }
            } else if (JOptionPane.showOptionDialog(null, "Null response from the server!", "Critical Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{"Continue", "Abort"}, 0) == 0) {
                GoNext();
            } else {
                JOptionPane.showMessageDialog(null, "Process aborted by user!", "Process Aborted", JOptionPane.WARNING_MESSAGE);
                super.setEnabled(true);
            }
        } else if (JOptionPane.showOptionDialog(null, MediaID, "Media-ID Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{"Continue", "Abort"}, 0) == 0) {
            GoNext();
        } else {
            JOptionPane.showMessageDialog(null, "Process aborted by user!", "Process Aborted", JOptionPane.WARNING_MESSAGE);
            super.setEnabled(true);
        }
        // Runs after every branch, so the title is reset even after a download has started;
        // update() then sets the downloading title on its first progress notification.
        super.setTitle(AppTitle);
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 0xFF stops
     * negative bytes from sign-extending. Example: {0x1A, (byte)0xF0} gives v = 26 -> '1','A' and
     * v = 240 -> 'F','0', so the result is "1AF0". An empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the first four bytes as a big-endian number, with bytes 1 to 3 masked to unsigned.
     * Example: {0x00, 0x00, 0x01, 0x20} gives 0x120 = 288. Bytes past index 3 are ignored, and
     * fewer than four throws.
     */
    private long fromByteArray(byte[] bytes) {
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    /**
     * Returns eight uppercase hex characters taken from four bytes at a fixed position, or "ERROR:
     * " plus the exception message. The type is chosen by a case-insensitive check of the last
     * three characters: "xex" paths follow a stored offset, and anything else is treated as a disc
     * image.
     */
    private String GetMediaID(String path) {
        byte[] fileContent = new byte[4];
        String mediaID = "";
        RandomAccessFile raf = null;
        try {
            // A path shorter than three characters makes substring throw, which lands in the catch
            // and comes back as an "ERROR: " string.
            if (path.substring(path.length() - 3).equalsIgnoreCase("xex")) {
                raf = new RandomAccessFile(path, "r");
                raf.seek(0x10);
                raf.readFully(fileContent);
                // The 4 bytes at 0x10 give a big-endian offset; the ID is then read 320 + 12 = 332
                // bytes past it.
                long certoffset = fromByteArray(fileContent);
                raf.seek(certoffset + 320 + 12);
                raf.readFully(fileContent);
                mediaID = bytesToHex(fileContent);
            } else {
                raf = new RandomAccessFile(path, "r");
                // the media ID offset depends on the image size
                if (raf.length() > 8000000000L) {
                    raf.seek(34045036L);
                } else {
                    raf.seek(265878636L);
                }
                raf.readFully(fileContent);
                mediaID = bytesToHex(fileContent);
            }
            raf.close();
        } catch (Exception err) {
            // Closes the file on the error path too, ignoring any close failure so the original
            // error message is the one returned.
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
            }
            return "ERROR: " + err.getLocalizedMessage();
        }
        return mediaID;
    }

    /**
     * Recursively walks a folder, appending the absolute path of each file whose name ends in
     * ".iso", ".ISO", ".xex" or ".XEX" (mixed-case forms such as ".Iso" do not match) to filelist.
     * The title shows the folder being scanned. The caller refreshes the list afterwards.
     */
    private void ScanDir(File folder) {
        try {
            super.setTitle("Scanning " + folder.getName() + ", please wait...");
            File[] listOfFiles = folder.listFiles();
            // listFiles returns null for an unreadable folder or a non-directory; that folder is
            // skipped silently.
            if (listOfFiles == null) {
                return;
            }
            for (File fileEntry : listOfFiles) {
                if (fileEntry.isDirectory()) {
                    ScanDir(fileEntry);
                } else if (fileEntry.getName().endsWith(".iso") || fileEntry.getName().endsWith(".ISO") || fileEntry.getName().endsWith(".xex") || fileEntry.getName().endsWith(".XEX")) {
                    filelist.add(fileEntry.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // An exception ends the scan of the folder where it happened, with a dialog, while
            // paths already added are kept.
            JOptionPane.showMessageDialog(null, "Error scanning the folder:\n" + e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fetches the address and returns the body with all lines joined and line breaks removed, or
     * null on any exception. The connect timeout is 10,000 ms.
     */
    private String JSONRequest(String address) {
        try {
            String ret = "";
            URL url = new URL(address);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(10000);
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    ret = ret + line;
                }
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    private void formWindowOpened(WindowEvent evt) {
        // The field shows the saved folder, or the home directory by default, and is read-only so
        // the folder can only be changed through the chooser button.
        jTextField2.setText(prefs.get("OUT", System.getProperty("user.home")));
        jTextField2.setEditable(false);
        if (prefs.getBoolean("FIRST", true)) {
            // The flag is cleared before the prompt appears, so the first-run message shows only
            // once even if the settings dialog is then discarded.
            prefs.putBoolean("FIRST", false);
            JOptionPane.showMessageDialog(null, "This seems the first time you start this program.\nBefore to continue you need to setup an output folder\nwhere to download the TU files...", AppTitle, JOptionPane.INFORMATION_MESSAGE);
            // Opens the settings dialog as if the user had chosen Edit > Settings.
            jMenuItem9.doClick();
        }
    }

    private void jMenuItem6ActionPerformed(ActionEvent evt) {
        if (JOptionPane.showConfirmDialog(null, "Are you sure to quit?", AppTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            // Exits the JVM right away, including during a running download.
            System.exit(0);
        }
    }

    private void jMenuItem4ActionPerformed(ActionEvent evt) {
        if (JOptionPane.showConfirmDialog(null, "Are you sure to clear the list?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Clears the shared vector and passes it back to the list so the list shows the
            // now-empty contents.
            filelist.clear();
            jList1.setListData(filelist);
        }
    }

    private void jCheckBoxMenuItem3ActionPerformed(ActionEvent evt) {
        // Shows or hides the toolbar to match the check state; the menu stays reachable either
        // way.
        jToolBar1.setVisible(jCheckBoxMenuItem3.isSelected());
    }

    /**
     * Each toolbar button forwards to its menu item with doClick, so the menu handlers hold the
     * only copy of the logic.
     */
    private void jButton6ActionPerformed(ActionEvent evt) {
        jMenuItem6.doClick();
    }

    private void jButton5ActionPerformed(ActionEvent evt) {
        jMenuItem5.doClick();
    }

    private void jToggleButton1ActionPerformed(ActionEvent evt) {
        // doClick flips the silent-mode check item and fires its handler, which then sets this
        // toggle to the same state. Example: pressing the unselected toggle selects it, the item
        // becomes checked, and the handler sets the toggle to selected again, so both end checked.
        jCheckBoxMenuItem1.doClick();
    }

    private void jButton3ActionPerformed(ActionEvent evt) {
        jMenuItem4.doClick();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        jMenuItem3.doClick();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        jMenuItem1.doClick();
    }

    private void jMenuItem1ActionPerformed(ActionEvent evt) {
        // The all-files filter is switched off and the filters are reset on each use, because the
        // single chooser is shared with the folder dialogs, which change these settings.
        jFileChooser1.setAcceptAllFileFilterUsed(false);
        jFileChooser1.resetChoosableFileFilters();
        jFileChooser1.addChoosableFileFilter(new FileNameExtensionFilter("X360 ISO games", "iso"));
        jFileChooser1.addChoosableFileFilter(new FileNameExtensionFilter("X360 XEX files", "xex"));
        jFileChooser1.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser1.setDialogTitle("Select one or more XBOX360 ISO or XEX file:");
        jFileChooser1.setMultiSelectionEnabled(true);
        if (jFileChooser1.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            // Every chosen file is appended, whichever filter was active; existing entries are
            // kept, so repeated picks add duplicates.
            for (int i = 0; i < jFileChooser1.getSelectedFiles().length; i++) {
                filelist.add(jFileChooser1.getSelectedFiles()[i].getAbsolutePath());
            }
            jList1.setListData(filelist);
        }
    }

    /**
     * Adds only files named default.xex (in any letter case) that sit directly in the chosen
     * folder; subfolders are not searched. Picking a folder without one leaves the list unchanged.
     */
    private void jMenuItem2ActionPerformed(ActionEvent evt) {
        jFileChooser1.resetChoosableFileFilters();
        jFileChooser1.setAcceptAllFileFilterUsed(true);
        jFileChooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser1.setDialogTitle("Select a JATG/RGH rip folder:");
        jFileChooser1.setMultiSelectionEnabled(false);
        if (jFileChooser1.showDialog(null, "Select") == JFileChooser.APPROVE_OPTION) {
            File[] listOfFiles = jFileChooser1.getSelectedFile().listFiles();
            if (listOfFiles != null) {
                for (File fileEntry : listOfFiles) {
                    if (fileEntry.getName().equalsIgnoreCase("default.xex")) {
                        filelist.add(fileEntry.getAbsolutePath());
                    }
                }
            }
            jList1.setListData(filelist);
            super.setTitle(AppTitle);
        }
    }

    private void jMenuItem3ActionPerformed(ActionEvent evt) {
        jFileChooser1.resetChoosableFileFilters();
        jFileChooser1.setAcceptAllFileFilterUsed(true);
        jFileChooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser1.setDialogTitle("Select a folder to scan:");
        jFileChooser1.setMultiSelectionEnabled(false);
        // Runs the recursive scan into filelist, then pushes the vector to the list and restores
        // the title that ScanDir changed.
        if (jFileChooser1.showDialog(null, "Select") == JFileChooser.APPROVE_OPTION) {
            ScanDir(jFileChooser1.getSelectedFile());
            jList1.setListData(filelist);
            super.setTitle(AppTitle);
        }
    }

    private void jButton7ActionPerformed(ActionEvent evt) {
        jMenuItem2.doClick();
    }

    /**
     * Only updates the text field inside the settings panel; the folder is saved to Preferences
     * only when the Settings dialog is closed with SAVE.
     */
    private void jButton9ActionPerformed(ActionEvent evt) {
        jFileChooser1.resetChoosableFileFilters();
        jFileChooser1.setAcceptAllFileFilterUsed(true);
        jFileChooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser1.setDialogTitle("Choose an output folder:");
        if (jFileChooser1.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            jTextField2.setText(jFileChooser1.getSelectedFile().getAbsolutePath());
        }
    }

    private void jMenuItem9ActionPerformed(ActionEvent evt) {
        String[] options = {"SAVE", "DISCARD"};
        // showOptionDialog returns the index of the chosen button, so SAVE (index 0) equals
        // OK_OPTION (0) and is the only choice that persists. DISCARD returns 1 and closing the
        // dialog returns -1, and neither saves, although the field keeps any edited text.
        if (JOptionPane.showOptionDialog(null, jPanel1, "Settings", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]) == JOptionPane.OK_OPTION) {
            prefs.put("OUT", jTextField2.getText());
        }
    }

    private void jMenuItem5ActionPerformed(ActionEvent evt) {
        // With an empty list nothing happens; otherwise the frame is disabled for the run and the
        // counters are reset before the first entry is processed. The frame is enabled again only
        // by GoNext at the end or by an abort or failure branch.
        if (jList1.getModel().getSize() > 0) {
            super.setEnabled(false);
            current_download = 0;
            last_value = 0;
            CheckTUforElementAt(current_download);
        }
    }

    private void jButton5MousePressed(MouseEvent evt) {
    }

    private void jMenuItem5MousePressed(MouseEvent evt) {
    }

    private void jMenuItem5MouseReleased(MouseEvent evt) {
    }

    private void jCheckBoxMenuItem1ActionPerformed(ActionEvent evt) {
        // Keeps the toolbar toggle in step with the silent-mode item; CheckTUforElementAt reads
        // only the menu item.
        jToggleButton1.setSelected(jCheckBoxMenuItem1.isSelected());
    }

    private void jMenuItem12ActionPerformed(ActionEvent evt) {
        // Static text with version and contact details.
        JOptionPane.showMessageDialog(null, "XBOX360 Games Easy Updater (XGEU) v7.0\nCreated by Alex Example\n\nVisit www.updater-home.example for info and updates.", "About", JOptionPane.INFORMATION_MESSAGE);
    }

    private void jMenuItem13ActionPerformed(ActionEvent evt) {
        // Assembles the help text from the current menu labels, so renaming a menu item changes
        // the guide as well.
        JOptionPane.showMessageDialog(null, "Commands/Options explanations:\n\n" + jMenu1.getText() + " -> " + jMenuItem1.getText() + ":\n   Import selected ISO or XEX files in the ListBox.\n\n" + jMenu1.getText() + " -> " + jMenuItem2.getText() + ":\n   Import the default.xex of selected folder in the ListBox.\n\n" + jMenu1.getText() + " -> " + jMenuItem3.getText() + ":\n   Import in the ListBox every existent ISO or XEX file in the selected folder, scanning also all sub-folders.\n\n" + jMenu1.getText() + " -> " + jMenuItem5.getText() + ":\n   Start the process of searching for and download of the updates for every game currently in the ListBox.\n\n" + jMenu2.getText() + " -> " + jMenuItem4.getText() + ":\n   Clear the ListBox.\n\n" + jMenu2.getText() + " -> " + jMenuItem9.getText() + ":\n   Here you can set the output folder (where to download all updates).\n\n" + jMenu2.getText() + " -> " + jCheckBoxMenuItem1.getText() + ":\n   Automatically download every available update for your games without asking anything to the user.\nIf you check this option then only the errors will be notified to user!\n\n", AppTitle, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void main(String args[]) {
        try {
            // Uses the platform look and feel; if it cannot be set, the error is logged and the
            // default look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The window is created and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Main().setVisible(true);
            }
        });
    }

    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton9;
    private JCheckBoxMenuItem jCheckBoxMenuItem1;
    private JCheckBoxMenuItem jCheckBoxMenuItem3;
    private JFileChooser jFileChooser1;
    private JLabel jLabel2;
    /**
     * Raw JList whose model is replaced from filelist on each change; entries are path strings
     * read back with toString().
     */
    private JList jList1;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenu jMenu3;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem12;
    private JMenuItem jMenuItem13;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    private JMenuItem jMenuItem9;
    /**
     * Settings content shown inside the option dialog, not in the main frame.
     */
    private JPanel jPanel1;
    /**
     * Shows the percentage of the active download and is reset to 0 between entries and after a
     * failure.
     */
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    private JToolBar.Separator jSeparator5;
    private JToolBar.Separator jSeparator6;
    private JToolBar.Separator jSeparator7;
    private JTextField jTextField2;
    /**
     * Toolbar twin of jCheckBoxMenuItem1; the menu item's state is the one the code reads.
     */
    private JToggleButton jToggleButton1;
    private JToolBar jToolBar1;
}
