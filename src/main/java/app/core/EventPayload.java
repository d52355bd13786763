/*
 * Four untyped slots, client, readyCalls, headers and listener, hold different things depending on
 * which constructor or caller filled them, and the methods cast them to what they expect. In the
 * download setup, download() sends a GET, names the file from Content-Disposition or the URL,
 * writes the body into the destination directory and reports state, size and percent progress to a
 * DownloadTask. In the install setup, install() streams an APK into a PackageInstaller session and
 * commits it with a broadcast for the result. The slots also serve as a request builder, a
 * dependency map for visit(), an in-flight call deque that download() fills and finished()
 * empties, and an emoji metadata index.
 */
package app.core;

import D.A_2;

import U.T_2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.info.DeviceInfo;
import device.screen.SysfsWriter;

public final class EventPayload {
    /**
     * Holds the download client, the install Context, the URL for buildRequest(), the metadata
     * list or fresh containers, depending on the setup.
     */
    public Object client;
    /**
     * Holds the URL for download(), the APK path for install(), the method set by setMethod(), the
     * dependency map for visit(), a deque in the default int setup, or the codepoint chars in the
     * metadata setup.
     */
    public Object readyCalls;
    /**
     * Holds the destination directory, the install key, the headers builder or the emoji lookup
     * structure, depending on the setup.
     */
    public Object headers;
    /**
     * Holds the DownloadListener or InstallListener to update (either may be null), the tag map
     * for buildRequest(), the in-flight call deque, or the Typeface.
     */
    public Object listener;
    /** The request body, when the slots hold a request being built. */
    public SysfsWriter body;

    /**
     * Cases 4 and 7 fill all four slots with new containers; any other value leaves client null
     * and makes the other three empty ArrayDeques, the types finished() casts them to.
     */
    public EventPayload(int i) {
        switch (i) {
            case 4:
                this.client = new j.b_2();
                this.readyCalls = new SparseArray();
                this.headers = new j.e_2();
                this.listener = new j.b_2();
                break;
            case 7:
                this.client = new C.a_2(10);
                this.readyCalls = new j.k_2();
                this.headers = new ArrayList();
                this.listener = new HashSet();
                break;
            default:
                this.readyCalls = new ArrayDeque();
                this.headers = new ArrayDeque();
                this.listener = new ArrayDeque();
                break;
        }
    }

    /**
     * Leaves every slot null; ActionRunnable's install branch fills them before calling install().
     */
    public EventPayload() {
    }

    public EventPayload(String url, String destDir, DownloadListener downloadListener) throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // Builds the download client from a copy of the default client's settings.
        U0.p_2 defaults = new U0.p_2(new U0.o_2());
        U0.o_2 builder = new U0.o_2();
        builder.a = defaults.a;
        builder.b = defaults.b;
        D0.n_2.y(builder.c_2, defaults.c);
        D0.n_2.y(builder.d, defaults.d);
        builder.e = defaults.e;
        builder.f = defaults.f;
        builder.g = defaults.g;
        builder.j = defaults.j;
        builder.k = defaults.k;
        builder.l = defaults.l;
        builder.m = defaults.m;
        builder.n = defaults.n;
        builder.o = defaults.o;
        builder.p = defaults.p;
        builder.q = defaults.q;
        builder.r = defaults.r;
        builder.s = defaults.s;
        builder.t = defaults.t;
        builder.u = defaults.u;
        builder.v = defaults.v;
        builder.w = defaults.w;
        builder.x = defaults.x;
        builder.y = defaults.y;
        builder.z = defaults.z;
        builder.h = true;
        builder.i = true;
        builder.v = V0.b_2.b();
        builder.w = V0.b_2.b();
        this.client = new U0.p_2(builder);
        // The slots are set the way download() reads them: URL, destination directory and a
        // listener that may be null.
        this.readyCalls = url;
        this.headers = destDir;
        this.listener = downloadListener;
    }

    public EventPayload(Typeface typeface, N.b_2 metadataList) {
        this.listener = typeface;
        this.client = metadataList;
        this.headers = new androidx.emoji2.text.r_2(1024);
        // A zero from a(6) gives length 0; otherwise it is added to a, the int stored at that
        // position is added to it, and the int at the result is the length. E.g. a(6) = 8 and a =
        // 100 give 108, and if 108 holds 12 the length is read at 120.
        int listOffset = metadataList.a(6);
        int listLength;
        if (listOffset != 0) {
            int fieldPosition = listOffset + metadataList.a;
            int vectorStart = ((ByteBuffer) metadataList.d).getInt(fieldPosition) + fieldPosition;
            listLength = ((ByteBuffer) metadataList.d).getInt(vectorStart);
        } else {
            listLength = 0;
        }
        // Two chars per entry, because Character.toChars writes entry i at index i*2 and a
        // supplementary codepoint needs a surrogate pair; e.g. 3 entries give 6 chars, entry 2 at
        // 4 and 5.
        this.readyCalls = new char[listLength * 2];
        // The same length is read again to bound the loop, so the array size and the loop count
        // agree.
        int countOffset = metadataList.a(6);
        int count;
        if (countOffset != 0) {
            int fieldPosition = countOffset + metadataList.a;
            int vectorStart = ((ByteBuffer) metadataList.d).getInt(fieldPosition) + fieldPosition;
            count = ((ByteBuffer) metadataList.d).getInt(vectorStart);
        } else {
            count = 0;
        }
        for (int index = 0; index < count; index++) {
            androidx.emoji2.text.n_2 emojiMetadata = new androidx.emoji2.text.n_2(this, index);
            A_2 idTable = emojiMetadata.b();
            int idOffset = idTable.a(4);
            // A zero offset makes the codepoint 0; Character.toChars throws
            // IllegalArgumentException for a value outside the Unicode range.
            int codepoint = idOffset != 0 ? ((ByteBuffer) idTable.d).getInt(idOffset + idTable.a) : 0;
            int charIndex = index * 2;
            Character.toChars(codepoint, (char[]) this.readyCalls, charIndex);
            A_2 lengthTable = emojiMetadata.b();
            int lengthOffset = lengthTable.a(16);
            int codepointsLength;
            if (lengthOffset != 0) {
                int fieldPosition = lengthOffset + lengthTable.a;
                int vectorStart = ((ByteBuffer) lengthTable.d).getInt(fieldPosition) + fieldPosition;
                codepointsLength = ((ByteBuffer) lengthTable.d).getInt(vectorStart);
            } else {
                codepointsLength = 0;
            }
            // The field-16 length must be positive; an absent field gives 0 and so also hands
            // false to checkArgument.
            DeviceInfo.checkArgument("invalid metadata codepoint length", codepointsLength > 0);
            // Field 16 is read again and its length minus one is passed with 0 to a() on headers,
            // so a two-codepoint entry goes in with 0 and 1.
            A_2 endTable = emojiMetadata.b();
            int endOffset = endTable.a(16);
            int endLength;
            if (endOffset != 0) {
                int fieldPosition = endOffset + endTable.a;
                int vectorStart = ((ByteBuffer) endTable.d).getInt(fieldPosition) + fieldPosition;
                endLength = ((ByteBuffer) endTable.d).getInt(vectorStart);
            } else {
                endLength = 0;
            }
            ((androidx.emoji2.text.r_2) this.headers).a(emojiMetadata, 0, endLength - 1);
        }
    }

    /**
     * Keeps what follows the last slash of the URL's file part, cuts at ? or #, then decodes as
     * UTF-8, where + also becomes a space; e.g. /a/b%20c.zip?x=1 gives b c.zip. A malformed URL
     * gives null and a failed decode gives an empty string.
     */
    public static String fileNameFromUrl(String str) {
        try {
            String file = new URL(str).getFile();
            String fileName = file.substring(file.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
            try {
                return URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * client must already hold the URL and listener a LinkedHashMap of tags; a non-empty map is
     * copied into an unmodifiable one, so later changes to the builder's map do not reach the
     * built request.
     */
    public final A.f_2 buildRequest() {
        U0.m_2 url = (U0.m_2) this.client;
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        String method = (String) this.readyCalls;
        U0.k_2 builtHeaders = ((T_2) this.headers).b();
        Map tags = (LinkedHashMap) this.listener;
        Map immutableTags;
        if (tags.isEmpty()) {
            immutableTags = D0.r_2.a;
        } else {
            immutableTags = Collections.unmodifiableMap(new LinkedHashMap(tags));
        }
        return new A.f_2(url, method, builtHeaders, this.body, immutableTags);
    }

    /**
     * Depth-first visit that appends obj to arrayList only after all its dependencies, while
     * hashSet holds the nodes on the current path. A node already in arrayList is skipped, and
     * meeting a node still on the path throws. E.g. with A needing B and B needing C, visiting A
     * appends C, B, A; if C needed A, reaching A again throws.
     */
    public final void visit(Object obj, ArrayList arrayList, HashSet hashSet) {
        if (arrayList.contains(obj)) {
            return;
        }
        if (hashSet.contains(obj)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        hashSet.add(obj);
        ArrayList dependencies = (ArrayList) ((j.k_2) this.readyCalls).getOrDefault(obj, null);
        if (dependencies != null) {
            int size = dependencies.size();
            for (int i = 0; i < size; i++) {
                visit(dependencies.get(i), arrayList, hashSet);
            }
        }
        hashSet.remove(obj);
        arrayList.add(obj);
    }

    public final long download() throws IOException {
        try {
            // The header list and tag map stay empty, so the request is a bare GET and its tags
            // take the empty-map branch below.
            Map tagMap = new LinkedHashMap();
            ArrayList headerList = new ArrayList(20);
            String url = (String) this.readyCalls;
            String httpUrlText = url;
            // The substring lengths match the prefixes, 3 for ws: and 4 for wss:, so only the
            // scheme changes; other URLs pass through as given.
            if (R0.l_2.U(url, "ws:", true)) {
                httpUrlText = "http:" + url.substring(3);
            } else if (R0.l_2.U(url, "wss:", true)) {
                httpUrlText = "https:" + url.substring(4);
            }
            U0.l_2 urlBuilder = new U0.l_2();
            urlBuilder.c(null, httpUrlText);
            U0.m_2 httpUrl = urlBuilder.a();
            U0.k_2 requestHeaders = new U0.k_2((String[]) headerList.toArray(new String[0]));
            Map tags;
            if (tagMap.isEmpty()) {
                tags = D0.r_2.a;
            } else {
                tags = Collections.unmodifiableMap(new LinkedHashMap(tagMap));
            }
            A.f_2 request = new A.f_2(httpUrl, "GET", requestHeaders, null, tags);
            U0.p_2 httpClient = (U0.p_2) this.client;
            Y0.h_2 call = new Y0.h_2(httpClient, request);
            // The compareAndSet from false to true on e lets this call proceed only once; a second
            // attempt throws.
            if (!call.e.compareAndSet(false, true)) {
                throw new IllegalStateException("Already Executed");
            }
            call.d.h();
            call.f = c1.n_2.a.g();
            U0.s_2 response;
            try {
                // httpClient.a is used as an EventPayload whose listener is the in-flight deque;
                // the call joins it under its lock before d() runs, and finished() is reached
                // whether d() returns or throws.
                EventPayload dispatcher = httpClient.a;
                synchronized (dispatcher) {
                    ((ArrayDeque) dispatcher.listener).add(call);
                }
                response = call.d();
            } catch (Throwable th) {
                call.a.a.finished(call);
                throw th;
            }
            httpClient.a.finished(call);
            // Closing the response in try-with-resources covers every exit, including the status
            // and body checks below.
            try (U0.s_2 openResponse = response) {
                int code = openResponse.d;
                // Only codes 200 to 299 pass; e.g. 199 or 300 throws with the code and c in the
                // message.
                if (200 > code || code >= 300) {
                    throw new IllegalStateException("Response code: " + openResponse.d + " " + openResponse.c);
                }
                U0.t_2 body = openResponse.g;
                if (body == null) {
                    throw new IllegalStateException("Empty response body");
                }
                long contentLength = body.f();
                String disposition = U0.s_2.f(openResponse, "Content-Disposition");
                String fileName;
                // Content-Disposition takes priority; otherwise the name comes from url as given,
                // before any scheme rewrite.
                if (disposition != null) {
                    fileName = HeaderUtils.parseFileName(disposition);
                } else {
                    fileName = fileNameFromUrl(url);
                }
                // Backslashes and slashes in the name do not add directories under destDir; a
                // null, empty, . or .. result falls back to download.bin.
                fileName = lastPathComponent(fileName);
                File file = new File((String) this.headers, fileName == null ? "download.bin" : fileName);
                DownloadListener downloadListener = (DownloadListener) this.listener;
                if (downloadListener != null) {
                    String absolutePath = file.getAbsolutePath();
                    DownloadTask downloadTask = (DownloadTask) downloadListener;
                    downloadTask.state = 3;
                    downloadTask.filePath = absolutePath;
                    downloadTask.fileSize = contentLength;
                }
                try (OutputStream fileOutputStream = new FileOutputStream(file);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(body.g().e())) {
                    // Copies in 16 KB chunks and counts the bytes, so the returned total is what
                    // was written even if the declared length differed.
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    while (true) {
                        int read = bufferedInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        total += read;
                        fileOutputStream.write(buffer, 0, read);
                        DownloadListener progressListener = (DownloadListener) this.listener;
                        if (progressListener != null && contentLength != 0 && contentLength != -1) {
                            DownloadTask progressTask = (DownloadTask) progressListener;
                            progressTask.state = 3;
                            // The percentage is computed in long before the int cast, e.g. 5,000
                            // of 20,000 bytes gives 500,000 / 20,000 = 25; it is skipped when
                            // contentLength is 0 or -1.
                            progressTask.progress = (int) ((total * 100) / contentLength);
                        }
                    }
                    DownloadListener finishListener = (DownloadListener) this.listener;
                    if (finishListener != null) {
                        DownloadTask finishedTask = (DownloadTask) finishListener;
                        // State 4 and the counted total are set once the stream ends;
                        // ActionRunnable then stores the same total again from the return value.
                        finishedTask.state = 4;
                        finishedTask.fileSize = total;
                    }
                    return total;
                }
            }
        } catch (Throwable th) {
            // Every Throwable from the block, IOExceptions and state exceptions included, leaves
            // as the same object, so ActionRunnable's catch sees the original message.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Removes call from the listener deque under this object's lock and throws AssertionError when
     * it was not there.
     */
    public final void finished(Y0.h_2 call) {
        ArrayDeque runningCalls = (ArrayDeque) this.listener;
        synchronized (this) {
            if (!runningCalls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        ArrayList executableCalls = new ArrayList();
        synchronized (this) {
            Iterator it = ((ArrayDeque) this.readyCalls).iterator();
            // Queued async calls are not supported; any queued entry ends in an exception.
            if (it.hasNext()) {
                if (it.next() != null) {
                    throw new ClassCastException();
                }
                if (((ArrayDeque) this.headers).size() < 64) {
                    throw null;
                }
            }
            synchronized (this) {
                ((ArrayDeque) this.headers).size();
                ((ArrayDeque) this.listener).size();
            }
        }
        if (executableCalls.size() > 0) {
            if (executableCalls.get(0) != null) {
                throw new ClassCastException();
            }
            synchronized (this) {
                if (((ThreadPoolExecutor) this.client) == null) {
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    SynchronousQueue<Runnable> synchronousQueue = new SynchronousQueue<>();
                    String str = V0.b_2.f + " Dispatcher";
                    this.client = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, synchronousQueue, new V0.a_2(str, false));
                }
            }
            throw null;
        }
    }

    /**
     * Both checks run before the builder is touched, and c(name) is called before a(name, value)
     * on the same builder.
     */
    public final void setHeader(String name, String value) {
        T_2 headersBuilder = (T_2) this.headers;
        DeviceInfo.checkHeaderName(name);
        DeviceInfo.checkHeaderValue(value, name);
        headersBuilder.c(name);
        headersBuilder.a(name, value);
    }

    /**
     * Commit only hands the outcome to the broadcast below, so the state 4 set at the end means
     * committed, not installed.
     */
    public final void install() throws IOException {
        PackageInstaller packageInstaller = ((Context) this.client).getPackageManager().getPackageInstaller();
        int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        final PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // Offset 0 and length -1 open the entry with its total size left unknown to the installer.
        OutputStream outputStream = session.openWrite("AppPackage", 0L, -1L);
        InputStream fileInputStream = new FileInputStream((String) this.readyCalls);
        InstallListener installListener = (InstallListener) this.listener;
        if (installListener != null) {
            ((ApkTask) installListener).state = 3;
        }
        byte[] buffer = new byte[16384];
        while (true) {
            int read = fileInputStream.read(buffer);
            if (read != -1) {
                outputStream.write(buffer, 0, read);
            } else {
                // fsync takes the stream returned by openWrite, so it has to run before that
                // stream is closed.
                session.fsync(outputStream);
                fileInputStream.close();
                outputStream.close();
                Context context = (Context) this.client;
                Intent intent = new Intent("com.synonor.api.action.install_status_changed");
                intent.setPackage(context.getPackageName());
                intent.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
                // The key travels in the broadcast along with the session id, so the receiver can
                // match the result to this request; the broadcast goes to this app alone.
                intent.putExtra("com.synonor.api.install_token", (String) this.headers);
                // Using the session id as request code gives each session its own PendingIntent,
                // so FLAG_UPDATE_CURRENT only refreshes extras for the same session; FLAG_MUTABLE
                // lets the installer add its status extras.
                session.commit(PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                session.close();
                InstallListener doneListener = (InstallListener) this.listener;
                if (doneListener != null) {
                    ((ApkTask) doneListener).state = 4;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Rejects an empty method, requires a body for POST, PUT, PATCH, PROPPATCH and REPORT, and
     * refuses a body when permitsRequestBody says no; the fields are set only after every check
     * passes.
     */
    public final void setMethod(String method, SysfsWriter body) {
        if (method.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (body == null) {
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH") || method.equals("REPORT")) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
        } else if (!AppUtils.permitsRequestBody(method)) {
            throw new IllegalArgumentException("method " + method + " must not have a request body.");
        }
        this.readyCalls = method;
        this.body = body;
    }

    /**
     * The cast to T is erased at runtime, so th is thrown as it is with no checked declaration;
     * the RuntimeException return type is never produced and lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Backslashes become slashes first so File.getName splits on both; e.g. ..\x/y.apk gives
     * y.apk, while an empty result, . or .. gives null.
     */
    private static String lastPathComponent(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name.replace('\\', '/')).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }
}
