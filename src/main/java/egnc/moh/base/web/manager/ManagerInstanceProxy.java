/*
 * Lazily creates one manager per bridge type string and caches it in a process-wide singleton,
 * which the holder class builds on first use.
 */
package egnc.moh.base.web.manager;

import egnc.moh.base.web.manager.badge.BadgeUtils;
import egnc.moh.base.web.manager.calendar.Calendar;
import egnc.moh.base.web.manager.capture.Capture;
import egnc.moh.base.web.manager.filetransfer.FileTransfer;
import egnc.moh.base.web.manager.videoeditor.VideoEditor;

import java.util.Map;
import java.util.WeakHashMap;

public class ManagerInstanceProxy {

    private Map<String, AbstractManager> mManagerMaps;

    private static class ManagerProxyHolder {
        private static ManagerInstanceProxy INSTANCE = new ManagerInstanceProxy();
    }

    private ManagerInstanceProxy() {
        // WeakHashMap entries can disappear once nothing else strongly references the key string;
        // the next lookup then builds a fresh manager.
        mManagerMaps = new WeakHashMap<>();
    }

    public static ManagerInstanceProxy getInstance() {
        return ManagerProxyHolder.INSTANCE;
    }

    public AbstractManager getManagerForType(String type) {
        AbstractManager manager = mManagerMaps.get(type);
        if (null == manager) {
            // type must not be null: the map lookup accepts it, but a switch on a null String
            // throws NullPointerException.
            switch (type) {
                case "media_capture":
                    manager = new Capture();
                    break;
                case "video_editor":
                    manager = new VideoEditor();
                    break;
                case "calendar":
                    manager = new Calendar();
                    break;
                case "badge":
                    manager = new BadgeUtils();
                    break;
                case "file_transfer":
                    manager = new FileTransfer();
                    break;
            }
            // An unknown type stores null and returns null, so each later lookup for it runs the
            // switch again.
            mManagerMaps.put(type, manager);
        }
        return manager;
    }

    public void clear() {
        // 如果有需要进行某些资源清理的操作可以在这里添加
    }

}
