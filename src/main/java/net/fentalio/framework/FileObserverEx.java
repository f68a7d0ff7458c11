package net.fentalio.framework;

import android.os.FileObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * 监控目录下的文件事件，把事件码解析为EventActions与是否目录后交给监听器
 */
public class FileObserverEx extends FileObserver {
    /**
     * 事件码中表示对象为目录的标志位(inotify的IN_ISDIR)
     */
    private static final int FLAG_IS_DIRECTORY = 0x40000000;

    public enum EventActions {
        ACCESS(FileObserver.ACCESS), MODIFY(FileObserver.MODIFY), ATTRIB(FileObserver.ATTRIB),
        CLOSE_WRITE(FileObserver.CLOSE_WRITE), CLOSE_NOWRITE(FileObserver.CLOSE_NOWRITE), OPEN(FileObserver.OPEN),
        MOVED_FROM(FileObserver.MOVED_FROM), MOVED_TO(FileObserver.MOVED_TO), CREATE(FileObserver.CREATE),
        DELETE(FileObserver.DELETE), DELETE_SELF(FileObserver.DELETE_SELF), MOVE_SELF(FileObserver.MOVE_SELF),
        /**
         * 停止观察(目录被删除或stopWatching)时收到
         */
        IGNORED(0x8000),
        UNKNOWN(0);

        private final int mMask;

        EventActions(int mask) {
            mMask = mask;
        }

        @NonNull
        public static EventActions valueOf(int event) {
            int action = event & (FileObserver.ALL_EVENTS | 0x8000);
            for (EventActions item : values()) {
                if (item.mMask != 0 && (action & item.mMask) == item.mMask) {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }

    public interface OnFileObserverEventListener {
        void onFileObserverEvent(int event, EventActions action, boolean isDirectory, String filePathAndName);
    }

    @NonNull
    private final String mPath;
    @Nullable
    private final OnFileObserverEventListener mListener;

    @SuppressWarnings("deprecation")
    public FileObserverEx(@NonNull String path, int mask, @Nullable OnFileObserverEventListener listener) {
        super(path, mask);
        mPath = path;
        mListener = listener;
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        if (mListener == null) {
            return;
        }
        String filePathAndName = path == null ? mPath : new File(mPath, path).getAbsolutePath();
        mListener.onFileObserverEvent(event, EventActions.valueOf(event), (event & FLAG_IS_DIRECTORY) != 0, filePathAndName);
    }
}
