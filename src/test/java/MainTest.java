import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    static final Map<String, byte[]> updates = new HashMap<>();
    static HttpServer server;
    final Preferences prefs = Preferences.userNodeForPackage(Main.class);
    Main main;
    File out;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target").getAbsoluteFile());

    // the update API: ?ID=X answers "ok" with a url here when X is in updates, "Not Found" otherwise; the url serves updates.get(X)
    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery(), id = query == null ? ex.getRequestURI().getPath().substring(1) : query.replaceAll("ID=(\\w*).*", "$1");
            byte[] body = query != null ? (updates.containsKey(id) ? "{\"status\":\"ok\",\"title\":\"TU_" + id + "\",\"date\":\"2015-01-01\",\"size\":\"1 MB\",\"url\":\"http://localhost:" + server.getAddress().getPort() + "/" + id + "\"}" : "{\"status\":\"Not Found\"}").getBytes() : updates.get(id);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void start() throws Exception {
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        updates.clear();
        prefs.clear();
        prefs.putBoolean("FIRST", false);
        out = tmp.newFolder("out");
        prefs.put("OUT", out.getPath());
        System.setProperty("user.home", out.getPath());
    }

    @After
    public void close() throws Exception {
        EventQueue.invokeAndWait(() -> main.dispose());
    }

    void show() throws Exception {
        EventQueue.invokeAndWait(() -> {
            main = new Main();
            main.setVisible(true);
        });
    }

    void click(AbstractButton button) throws Exception {
        EventQueue.invokeLater(() -> button.doClick());
        EventQueue.invokeAndWait(() -> {});
    }

    JMenuItem item(String text) {
        for (Component menu : main.getJMenuBar().getComponents()) {
            for (Component item : ((JMenu) menu).getMenuComponents()) {
                if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(text)) {
                    return (JMenuItem) item;
                }
            }
        }
        throw new AssertionError(text);
    }

    JToolBar toolbar() {
        return (JToolBar) main.getContentPane().getComponent(0);
    }

    AbstractButton button(String tip) {
        for (Component c : toolbar().getComponents()) {
            if (tip.equals(((javax.swing.JComponent) c).getToolTipText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError(tip);
    }

    String[] list() {
        JList<?> list = (JList<?>) ((JScrollPane) main.getContentPane().getComponent(1)).getViewport().getView();
        String[] items = new String[list.getModel().getSize()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getModel().getElementAt(i).toString();
        }
        return items;
    }

    static JDialog dialog(String title) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    // answers the dialog titled so with value (file chooser: File or File[]; option pane: its value) and returns its message
    static String answer(String title, Object value) throws Exception {
        Component c = dialog(title).getContentPane().getComponent(0);
        String[] message = new String[1];
        EventQueue.invokeAndWait(() -> {
            if (c instanceof JFileChooser) {
                JFileChooser chooser = (JFileChooser) c;
                if (value instanceof File[]) {
                    chooser.setSelectedFiles((File[]) value);
                } else {
                    chooser.setSelectedFile((File) value);
                }
                chooser.approveSelection();
            } else {
                message[0] = String.valueOf(((JOptionPane) c).getMessage());
                ((JOptionPane) c).setValue(value);
            }
        });
        EventQueue.invokeAndWait(() -> {});
        return message[0];
    }

    File file(File folder, String name) throws Exception {
        File f = new File(folder, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    File game(String name, long length, long offset, String mediaID) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(length);
            raf.seek(offset);
            raf.writeInt(Integer.parseUnsignedInt(mediaID, 16));
        }
        return f;
    }

    File xex(String mediaID) throws Exception {
        File f = game("default.xex", 0x200, 0x100 + 332, mediaID);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(0x10);
            raf.writeInt(0x100);
        }
        return f;
    }

    void showWith(File... games) throws Exception {
        show();
        click(item("Add ISO or XEX file(s)"));
        answer("Select one or more XBOX360 ISO or XEX file:", games);
    }

    @Test
    public void firstStartShowsTheWindowThenTheNoticeThenSettings() throws Exception {
        prefs.putBoolean("FIRST", true);
        show();
        assertTrue(answer(Main.AppTitle, JOptionPane.OK_OPTION).contains("first time"));
        answer("Settings", "DISCARD");
        assertEquals(3, main.getJMenuBar().getMenuCount());
        assertEquals(10, toolbar().getComponentCount());
        assertEquals(0, list().length);
        assertFalse(prefs.getBoolean("FIRST", true));
    }

    @Test
    public void settingsSaveKeepsTheChosenFolderAndDiscardDoesNot() throws Exception {
        File saved = tmp.newFolder("saved");
        show();
        for (String choice : new String[]{"SAVE", "DISCARD"}) {
            click(item("Settings"));
            JOptionPane settings = (JOptionPane) dialog("Settings").getContentPane().getComponent(0);
            click((JButton) ((Container) settings.getMessage()).getComponent(1));
            answer("Choose an output folder:", choice.equals("SAVE") ? saved : tmp.getRoot());
            answer("Settings", choice);
        }
        assertEquals(saved.getAbsolutePath(), prefs.get("OUT", null));
    }

    @Test
    public void chosenFilesJoinTheList() throws Exception {
        File iso = file(tmp.getRoot(), "game.iso"), xex = file(tmp.getRoot(), "game.xex");
        show();
        click(button("Add ISO or XEX file(s)"));
        answer("Select one or more XBOX360 ISO or XEX file:", new File[]{iso, xex});
        assertEquals(Arrays.asList(iso.getAbsolutePath(), xex.getAbsolutePath()), Arrays.asList(list()));
    }

    @Test
    public void onlyTheRipFoldersDefaultXexJoins() throws Exception {
        File rip = tmp.newFolder("rip"), xex = file(rip, "DEFAULT.XEX");
        file(rip, "other.xex");
        file(rip, "sub/default.xex");
        show();
        click(button("Add JTAG/RGH rip folder"));
        answer("Select a JATG/RGH rip folder:", rip);
        assertEquals(Arrays.asList(xex.getAbsolutePath()), Arrays.asList(list()));
    }

    @Test
    public void scanFindsIsoAndXexInEverySubFolder() throws Exception {
        File top = tmp.newFolder("games");
        File[] found = {file(top, "a.iso"), file(top, "b/c.XEX"), file(top, "b/d/e.ISO"), file(top, "b/d/default.xex")};
        file(top, "notes.txt");
        file(top, "b/d/e.iso.bak");
        show();
        click(button("Scan folder"));
        answer("Select a folder to scan:", top);
        String[] listed = list();
        Arrays.sort(listed);
        Arrays.sort(found);
        assertEquals(Arrays.toString(found), Arrays.toString(listed));
    }

    @Test
    public void silentModeMenuItemAndToolbarToggleStayInStep() throws Exception {
        show();
        click(item("Silent mode"));
        assertTrue(button("Silent mode").isSelected());
        click(button("Silent mode"));
        assertFalse(item("Silent mode").isSelected());
    }

    @Test
    public void clearListEmptiesOnYesAndKeepsOnNo() throws Exception {
        showWith(file(tmp.getRoot(), "game.iso"));
        click(button("Clear list"));
        answer("Confirm", JOptionPane.NO_OPTION);
        assertEquals(1, list().length);
        click(item("Clear list"));
        answer("Confirm", JOptionPane.YES_OPTION);
        assertEquals(0, list().length);
    }

    @Test
    public void showButtonsPanelHidesAndShowsTheToolbar() throws Exception {
        show();
        click(item("Show buttons panel"));
        assertFalse(toolbar().isVisible());
        click(item("Show buttons panel"));
        assertTrue(toolbar().isVisible());
    }

    @Test
    public void aboutAndGuideShowTheirTexts() throws Exception {
        show();
        click(item("About"));
        assertTrue(answer("About", JOptionPane.OK_OPTION).contains("v7.0"));
        click(item("Guide"));
        assertTrue(answer(Main.AppTitle, JOptionPane.OK_OPTION).contains("File -> Scan folder:"));
    }

    @Test
    public void exitAnsweredNoLeavesTheWindowOpen() throws Exception {
        show();
        click(button("Exit"));
        assertEquals("Are you sure to quit?", answer(Main.AppTitle, JOptionPane.NO_OPTION));
        assertTrue(main.isShowing());
    }

    byte[] update(String mediaID) {
        byte[] body = new byte[3000000];
        new Random().nextBytes(body);
        updates.put(mediaID, body);
        return body;
    }

    @Test
    public void checkForUpdatesDownloadsWhatIsAcceptedAndReportsTheRest() throws Exception {
        prefs.remove("OUT"); // settings never saved: the home folder that Settings shows is used
        byte[] tu = update("4D5307E6");
        update("1A2B3C4D");
        showWith(xex("4D5307E6"), game("small.iso", 300000000L, 265878636L, "1A2B3C4D"), game("big.iso", 8000000001L, 34045036L, "0BADF00D"));
        JProgressBar bar = (JProgressBar) main.getContentPane().getComponent(2);
        Set<Integer> shown = new HashSet<>();
        bar.addChangeListener(e -> shown.add(bar.getValue()));
        click(item("Check for Updates"));
        assertTrue(answer("Update Found!", JOptionPane.YES_OPTION).contains("TU_4D5307E6"));
        assertTrue(answer("Update Found!", JOptionPane.NO_OPTION).contains("TU_1A2B3C4D"));
        assertTrue(answer("Update Not Found!", JOptionPane.OK_OPTION).contains("big.iso"));
        assertEquals("Process completed!", answer(Main.AppTitle, JOptionPane.OK_OPTION));
        assertArrayEquals(tu, Files.readAllBytes(new File(out, "4D5307E6").toPath()));
        assertEquals(1, out.list().length);
        assertTrue(shown.containsAll(Arrays.asList(50, 100)));
    }

    @Test
    public void silentModeDownloadsEveryUpdateAlsoOnASecondRun() throws Exception {
        byte[] tu = update("4D5307E6"), tu2 = update("1A2B3C4D");
        showWith(xex("4D5307E6"), game("big.iso", 8000000001L, 34045036L, "0BADF00D"), game("small.iso", 300000000L, 265878636L, "1A2B3C4D"));
        click(button("Silent mode"));
        for (int run = 0; run < 2; run++) {
            for (File f : out.listFiles()) {
                f.delete();
            }
            click(button("Check for Updates"));
            assertEquals("Process completed!", answer(Main.AppTitle, JOptionPane.OK_OPTION));
            assertTrue(main.isEnabled());
            assertArrayEquals(tu, Files.readAllBytes(new File(out, "4D5307E6").toPath()));
            assertArrayEquals(tu2, Files.readAllBytes(new File(out, "1A2B3C4D").toPath()));
        }
    }

    @Test
    public void errorsOfferContinueOrAbort() throws Exception {
        updates.put("BADBAD00", null);
        showWith(new File(tmp.getRoot(), "missing.xex"), xex("BADBAD00"));
        click(item("Check for Updates"));
        assertTrue(answer("Media-ID Error", "Continue").startsWith("ERROR"));
        answer("Update Found!", JOptionPane.YES_OPTION);
        assertTrue(answer("Download Error", JOptionPane.OK_OPTION).contains("FileNotFoundException"));
        assertTrue(main.isEnabled());
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        click(item("Check for Updates"));
        answer("Media-ID Error", "Continue");
        assertEquals("Null response from the server!", answer("Critical Error", "Abort"));
        assertEquals("Process aborted by user!", answer("Process Aborted", JOptionPane.OK_OPTION));
        assertTrue(main.isEnabled());
    }
}
