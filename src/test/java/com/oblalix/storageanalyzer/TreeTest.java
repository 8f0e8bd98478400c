/*
 * Checks the fixture that BrowseTest.openScanned builds: totals against the storage block size,
 * sort orders with an extra 80000-byte file, reading a long shell output, and formatSize texts.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the folder views rest on: scan totals, sort orders and size texts. */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {

    private static List<String> names(Iterable<StorageNode> nodes) {
        List<String> names = new ArrayList<>();
        for (StorageNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    @Test
    public void scanTotalsAddUpSizesCountsAndBlockOverhead() throws Exception {
        StorageLocation location = BrowseTest.openScanned().getOpenLocation();
        FolderItem root = location.getRootNode();
        long block = location.getBlockSize();

        assertEquals(30000 + 9000 + 20000 + 1000, root.getSize());
        assertEquals(3, root.getFolderCount());
        assertEquals(4, root.getFileCount());
        StorageNode notes = root.findChild("notes.txt");
        // Rounds 1000 bytes up to whole blocks. With 4096-byte blocks this is (1000 + 4095) / 4096
        // = 1 block, or 4096. With 512-byte blocks it is 1511 / 512 = 2 blocks, or 1024.
        assertEquals((1000 + block - 1) / block * block, notes.getTotalSize());
        FolderItem music = (FolderItem) root.findChild("Music");
        // The top folder's content size is the sum of its three children's total sizes.
        assertEquals(music.getTotalSize() + root.findChild("Documents").getTotalSize() + notes.getTotalSize(), root.getContentSize());
    }

    @Test
    public void sortOrders() throws Exception {
        // big.iso is larger than the other files together (60000 bytes). Yet sortBySize puts it
        // after both folders, while a mixed order puts it first.
        BrowseTest.file("big.iso", 80000);
        FolderItem root = BrowseTest.openScanned().getOpenLocation().getRootNode();

        root.sortBySize();
        assertEquals(List.of("Music", "Documents", "big.iso", "notes.txt"), names(root.getChildren()));
        root.sortByName();
        assertEquals(List.of("Documents", "Music", "big.iso", "notes.txt"), names(root.getChildren()));
        // the first argument asks for name order, the second mixes files among folders
        assertEquals(List.of("Documents", "Music", "big.iso", "notes.txt"), names(root.getSortedChildren(true, false)));
        assertEquals(List.of("Music", "Documents", "big.iso", "notes.txt"), names(root.getSortedChildren(false, false)));
        assertEquals(List.of("big.iso", "Music", "Documents", "notes.txt"), names(root.getSortedChildren(false, true)));
        // a child taken away leaves the sorted lists too
        root.detachChild(root.findChild("big.iso"), 0, true);
        assertEquals(List.of("Music", "Documents", "notes.txt"), names(root.getSortedChildren(false, true)));
    }

    @Test(timeout = 60000)
    public void aShellCommandsLongOutputIsReadWhole() {
        // seq prints 1 to 100000, one number per line. The output ends in "\n100000", so lines are
        // joined by newlines with no final one. The 60-second timeout fails the test if reading
        // stalls.
        AppUtils.ShellResult result = AppUtils.runShell("seq 1 100000");

        assertEquals(true, result.success);
        assertEquals(true, result.output.endsWith("\n100000"));
    }

    @Test
    public void sizeTextsStopAtTheLargestUnit() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] suffixes = res.getStringArray(R.array.size_suffixes);

        // 1536 is 1.5 × 1024, so a unit step is 1024 and this value takes the second suffix.
        assertEquals("1.5" + suffixes[1], AppUtils.formatSize(res, 1536));
        // A negative size prints as 0 with the first suffix.
        assertEquals("0" + suffixes[0], AppUtils.formatSize(res, -5));
        // The largest long takes the last suffix and does not run past the array.
        assertEquals(true, AppUtils.formatSize(res, Long.MAX_VALUE).endsWith(suffixes[suffixes.length - 1]));
    }
}
