/*
 * Stand-in for the device's native zip library behind android.util.jar.StrictJarFile, which the
 * platform's APK parser uses to read an APK's signers and which Robolectric does not implement:
 * a Robolectric shadow of its natives backed by java.util.zip.ZipFile.
 */
package device;

import android.util.jar.StrictJarFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = StrictJarFile.class, isInAndroidSdk = false)
public class ShadowStrictJarFile {
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    @RealObject
    private StrictJarFile realObject;

    @Implementation
    protected static long nativeOpenJarFile(String name, int fd) throws IOException {
        // The fd argument is ignored here and the file is opened again by name, whereas the
        // device's native library reads the descriptor it is given.
        return put(new ZipFile(name));
    }

    @Implementation
    protected static long nativeStartIteration(long handle, String prefix) {
        List<ZipEntry> entries = new ArrayList<>();
        for (ZipEntry e : Collections.list(((ZipFile) HANDLES.get(handle)).entries())) {
            if (prefix == null || e.getName().startsWith(prefix)) {
                entries.add(e);
            }
        }
        return put(entries.iterator());
    }

    @Implementation
    protected static ZipEntry nativeNextEntry(long iterationHandle) {
        Iterator<?> it = (Iterator<?>) HANDLES.get(iterationHandle);
        return it.hasNext() ? (ZipEntry) it.next() : null;
    }

    @Implementation
    protected static ZipEntry nativeFindEntry(long handle, String name) {
        return ((ZipFile) HANDLES.get(handle)).getEntry(name);
    }

    @Implementation
    protected static void nativeClose(long handle) {
        try {
            ((ZipFile) HANDLES.remove(handle)).close();
        } catch (IOException e) {
            // The file is gone from the table either way.
        }
    }

    @Implementation
    protected InputStream getZipInputStream(ZipEntry ze) throws IOException {
        long handle = ReflectionHelpers.getField(realObject, "nativeHandle");
        return ((ZipFile) HANDLES.get(handle)).getInputStream(ze);
    }

    private static long put(Object o) {
        long handle = NEXT.getAndIncrement();
        HANDLES.put(handle, o);
        return handle;
    }
}
