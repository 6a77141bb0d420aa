/*
 * Stand-in for androidx.emoji's bundled-font config (not served by any registry here); see
 * androidx.emoji.text.EmojiCompat beside it. It bundles no font.
 */
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
    }
}
