// Stand-in for com.arthenica.ffmpegkit.MediaInformationSession (FFmpegKit; no registry serves it). Fields: a session id, c start,
// d end, e arguments, h state, i return code, j failure stack trace, m media information; f() is
// getAllLogs. Sessions are kept by id so that the probe can add its output as logs.
package com.arthenica.ffmpegkit;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class MediaInformationSession {
    private static final AtomicLong nextId = new AtomicLong(1);
    static final Map<Long, MediaInformationSession> sessions = new ConcurrentHashMap<>();

    public final long a;
    public Date c;
    public Date d;
    public final String[] e;
    public SessionState h = SessionState.CREATED;
    public ReturnCode i;
    public String j;
    public MediaInformation m;
    final List<Log> logs = new CopyOnWriteArrayList<>();

    public MediaInformationSession(String[] arguments) {
        this.a = nextId.getAndIncrement();
        this.e = arguments;
        sessions.put(a, this);
    }

    public List<Log> f() {
        return logs;
    }
}
