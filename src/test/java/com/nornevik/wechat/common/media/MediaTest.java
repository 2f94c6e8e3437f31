/*
 * Uploads a small file through Media for both keys and checks the reply fields. Then, through one
 * Media object, it downloads an uploaded media_id and an unknown one to check the bytes and the
 * error path.
 */
package com.nornevik.wechat.common.media;

import com.nornevik.wechat.StubbedApiTest;
import com.nornevik.wechat.common.util.BaseResultBean;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MediaTest extends StubbedApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File image() throws Exception {
        File file = folder.newFile("photo.jpg");
        // The content holds CR, LF, --, a zero byte and bytes above 0x7f, so an upload or download
        // that treated the file as text or cut it at a delimiter-like sequence would change the
        // bytes compared below.
        Files.write(file.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 0, '\r', '\n', '-', '-', 1, (byte) 0xd9});
        return file;
    }

    @Test
    public void uploadForOfficialAndEnterpriseKeys() throws Exception {
        File file = image();
        for (String key : new String[] {"wx", "wxwork"}) {
            // Taken in seconds before the upload; the tolerance of 1 allows the second to roll
            // over during the call.
            long now = System.currentTimeMillis() / 1000;
            MediaBean bean = new Media(key).upload(Media.IMAGE, file);
            // Null rather than 0, because the upload reply carries no errcode field.
            assertNull(bean.getErrcode());
            assertEquals("image", bean.getType());
            assertNotNull(bean.getMedia_id());
            assertTrue(Math.abs(bean.getCreated_at() - now) <= 1);
        }
    }

    @Test
    public void downloadGivesTheUploadedBytesOrTheError() throws Exception {
        File file = image();
        Media media = new Media("wxwork");
        File copy = new File(folder.getRoot(), "copy.jpg");
        BaseResultBean result = media.get(media.upload(Media.IMAGE, file).getMedia_id(), copy.getPath());
        // The 0 here is the result HttpRequest.getFile builds after saving a file, not a field of
        // the reply.
        assertEquals(Integer.valueOf(0), result.getErrcode());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));

        File missing = new File(folder.getRoot(), "missing.jpg");
        result = media.get("unknown", missing.getPath());
        assertEquals(Integer.valueOf(40007), result.getErrcode());
        assertEquals("invalid media_id", result.getErrmsg());
        // The error reply is JSON, so nothing is written at the path.
        assertFalse(missing.exists());
    }
}
