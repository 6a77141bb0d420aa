/*
 * Stand-in for androidx.emoji (EmojiCompat), which no registry here serves. It keeps only the
 * members that PublicPostActivity calls: init() takes the config and reports success to the
 * registered callbacks, and the platform's own emoji font does the drawing.
 */
package androidx.emoji.text;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {

    public static EmojiCompat init(Config config) {
        for (InitCallback callback : config.initCallbacks) {
            callback.onInitialized();
        }
        return new EmojiCompat();
    }

    public abstract static class Config {
        boolean replaceAll;
        final List<InitCallback> initCallbacks = new ArrayList<>();

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }

        public Config registerInitCallback(InitCallback initCallback) {
            initCallbacks.add(initCallback);
            return this;
        }
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }
}
