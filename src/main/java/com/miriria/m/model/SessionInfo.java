/*
 * Saves and restores one session, holding jobs info, auth info and the last jobs-update time, as a
 * file named session.dat in a given directory. persist writes the file and restore reads it back,
 * so the same directory must be passed to both. Both pick the format from the shared static
 * useJson flag. When it is false, which is its default, the object is Java-serialized and run
 * through DesEncrypter.DEFAULT. Otherwise Serializer writes and reads JSON. Callers must treat a
 * null from restore as "no usable session".
 */
package com.miriria.m.model;

import com.miriria.m.model.auth.DesEncrypter;
import com.miriria.m.util.FileUtils;
import com.miriria.m.util.ILog;
import com.miriria.m.util.ObjUtils;
import com.miriria.m.util.Serializer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class SessionInfo implements Serializable{
    private static final long serialVersionUID = -179515959014569119L;

    private final static String TAG = "SessionInfo";

    private static boolean useJson;

    /**
     * Returns null when there is no session.dat. Also returns null when reading, decrypting or
     * deserializing fails.
     */
    public static SessionInfo restore(File dir) {

        File f = new File(dir, "session.dat");

        if (!f.exists()) {
            return null;
        }

        // Both branches must use the same useJson setting that persist used, or the bytes will not
        // parse and the file gets discarded below.
        try {
            if (useJson) {
                return Serializer.deserialize(f, SessionInfo.class);
            } else {
                byte[] data = FileUtils.readBytesFromFile(f);
                // Decryption comes before deserialization because persist encrypts after
                // serializing.
                data = DesEncrypter.DEFAULT.decrypt(data);
                SessionInfo result = ObjUtils.objFromSer(data, SessionInfo.class);
                // A session saved before its auth info, user or jobs info was set logs null for it.
                ILog.d(TAG, String.format("restored session, user=%s, #jobs=%s",
                        result.getAuthInfo() == null || result.getAuthInfo().getUser() == null ? null : result.getAuthInfo().getUser().getName(),
                        result.getJobsInfo() == null || result.getJobsInfo().getJobs() == null ? null : result.getJobsInfo().getJobs().size()));
                return result;

            }

        } catch (Exception e) {
            ILog.e(TAG, "failed to restore last session", e);
            // The unreadable file is deleted, so the next start does not hit the same failure and
            // simply begins without a session.
            f.delete();
            return null;
        }
    }

    /**
     * Replaces any existing session.dat in dir with this object, in the format chosen by useJson.
     */
    public void persist(File dir) throws IOException {

        File f = new File(dir, "session.dat");

        if (f.exists()) {
            f.delete();
        }

        if (useJson) {
            FileUtils.writeToFile(f, Serializer.serialize(this));
        } else {
            byte[] data = ObjUtils.objToSer(this);
            data = DesEncrypter.DEFAULT.encrypt(data);
            FileUtils.writeToFile(f, data);
        }
    }

    private JobsInfo         jobsInfo;
    private AuthInfo         authInfo;
    /**
     * A timestamp stored as a long; 0 means it has not been set.
     */
    private long             lastJobsUpdate = 0l;

    public JobsInfo getJobsInfo() {
        return jobsInfo;
    }

    public void setJobsInfo(JobsInfo jobsInfo) {
        this.jobsInfo = jobsInfo;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public long getLastJobsUpdate() {
        return lastJobsUpdate;
    }

    public void setLastJobsUpdate(long lastJobsUpdate) {
        this.lastJobsUpdate = lastJobsUpdate;
    }
}
