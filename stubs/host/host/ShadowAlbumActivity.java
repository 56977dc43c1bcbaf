/*
 * The C++ game's side of AlbumActivity's native method (see GameNative).
 */
package host;

import org.cocos2dx.cpp.AlbumActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AlbumActivity.class)
public class ShadowAlbumActivity extends ShadowActivity {
    private static byte[] sLastImage = null;

    @Implementation
    protected static void getImgByte(int width, int height, byte[] imagByte) {
        sLastImage = imagByte;
        GameNative.receive("getImgByte", width, height, imagByte);
    }

    /** The pixels of the last getImgByte. */
    public static byte[] getLastImage() {
        return sLastImage;
    }
}
