package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.AppHost;
import net.bradalin.app.R;

/** Changing files in a folder of the browser, checked on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class FileOpsTest {
    @Rule
    public AppHost host = new AppHost();

    private File file(String path) {
        return new File(host.server.mountDir("m1"), path);
    }

    private String text(int id) {
        return host.current().getString(id);
    }

    private void openRoot(String shown) throws Exception {
        host.signIn();
        host.click("My device");
        host.await(shown, () -> host.texts().contains(shown));
    }

    @Test
    public void createFolderAndFailOnADuplicate() throws Exception {
        host.put("a.txt", "a");
        openRoot("a.txt");
        host.current().findViewById(R.id.fab).performClick();
        host.click(text(R.string.create_folder_title));
        // OK stays disabled until a name is typed.
        assertFalse(host.button(text(R.string.create_folder_ok)).isEnabled());
        host.type(R.id.folder_name, "Reports");
        host.click(text(R.string.create_folder_ok));
        // Checked on the server first, then in the list.
        host.await("the folder on the server", () -> file("Reports").isDirectory());
        host.await("the folder in the list", () -> host.texts().contains("Reports"));

        host.current().findViewById(R.id.fab).performClick();
        host.click(text(R.string.create_folder_title));
        host.type(R.id.folder_name, "Reports");
        // The same name a second time fails with a toast.
        host.click(text(R.string.create_folder_ok));
        host.await("the failure", () -> text(R.string.create_folder_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renameKeepsTheExtension() throws Exception {
        host.put("report.pdf", "%PDF");
        openRoot("report.pdf");
        host.longClick("report.pdf");
        host.contextAction(R.id.menu_rename);
        // The rename field starts with the base name only, so typing "final" renames report.pdf to
        // final.pdf.
        host.await("the base name", () -> "report".equals(((android.widget.TextView) host.button("report")).getText().toString()));
        host.type(R.id.rename_new_name, "final");
        host.click(text(R.string.rename_file_ok));
        host.await("the renamed file", () -> file("final.pdf").exists() && !file("report.pdf").exists());
    }

    @Test
    public void deleteOneWithUndoAndSeveralAsAJob() throws Exception {
        host.put("x.txt", "x");
        host.put("y.txt", "y");
        host.put("z.txt", "z");
        openRoot("x.txt");
        // The row's own delete removes one file at once and offers undo.
        host.clickInRow("x.txt", R.id.delete_r);
        host.await("x.txt deleted", () -> !file("x.txt").exists());
        host.click(text(R.string.snack_action_undo));
        host.await("x.txt back", () -> file("x.txt").exists());

        // Several selected files are deleted as a job; x.txt, restored before, is left alone.
        host.longClick("y.txt");
        host.click("z.txt");
        host.contextAction(R.id.menu_delete);
        host.await("the job done", () -> !file("y.txt").exists() && !file("z.txt").exists());
        assertTrue(file("x.txt").exists());
    }

    @Test
    public void copyAndMoveThroughThePickerWithConflicts() throws Exception {
        // The same name in the root and in dst brings up the conflict dialog for both the copy and
        // the move.
        host.put("a.jpg", "1");
        host.put("dst/a.jpg", "2");
        openRoot("a.jpg");
        host.longClick("a.jpg");
        host.contextAction(R.id.menu_copy);
        host.await(SelectorActivity.class);
        host.click("My device");
        host.click("dst");
        host.await("dst", () -> host.texts().contains("a.jpg"));
        host.click(text(R.string.copy_btn_copy));
        host.await("the conflict", () -> host.texts().contains(text(R.string.conflict_dialog_title)));
        host.click(text(R.string.conflict_rename));
        // Renaming the copy gives "a (1).jpg"; the source stays, as with any copy.
        host.await("the renamed copy", () -> file("dst/a (1).jpg").exists());
        assertTrue(file("a.jpg").exists());

        host.longClick("a.jpg");
        host.contextAction(R.id.menu_move);
        host.await(SelectorActivity.class);
        host.click("My device");
        host.click("dst");
        host.await("dst", () -> host.texts().contains("a (1).jpg"));
        host.click(text(R.string.move_btn_move));
        host.await("the conflict", () -> host.texts().contains(text(R.string.conflict_dialog_title)));
        // Skipping the only file leaves nothing to move: the source stays and dst/a.jpg keeps its
        // content "2".
        host.click(text(R.string.conflict_skip));
        host.await("nothing to move", () -> text(R.string.files_move_none).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(file("a.jpg").exists());
        assertEquals("2", Files.readString(file("dst/a.jpg").toPath()));
    }
}
