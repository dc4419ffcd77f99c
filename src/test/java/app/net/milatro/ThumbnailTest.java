/*
 * Writes a 300 by 150 PNG to a temporary folder and checks the ratio and thumbnail that
 * MilatroRequests derives from it.
 */
package app.net.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The thumbnail and image ratio that photo messages are sent with. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {

    @Test
    public void photoGetsItsRatioAndAThumbnailBesideIt() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        File photo = new File(dir, "photo.png");
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", photo);

        // Ratio is width over height: 300 / 150 = 2.
        assertEquals(2f, MilatroRequests.getImageRatio(photo.getPath()), 0.001f);
        // With type 2 the thumbnail is written into a .Thumbnail folder next to the photo, and its
        // path is returned.
        File thumbnail = new File(MilatroRequests.createThumbnail(photo.getPath(), 2));
        assertEquals(new File(dir, ".Thumbnail"), thumbnail.getParentFile());
        assertTrue(thumbnail.length() > 0);
        // A blank path yields an empty string instead of a path.
        assertEquals("", MilatroRequests.createThumbnail(" ", 2));
        // A video the platform cannot decode gets no thumbnail.
        assertEquals("", MilatroRequests.createThumbnail(photo.getPath(), 3));
    }
}
