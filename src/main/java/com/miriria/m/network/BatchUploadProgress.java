/*
 * Defines the progress and abort contract for a batch upload. A caller supplies a Callback, and
 * Remote wraps it in SafeWrap. Each of start, doPage, doMeta and finish is then skipped when the
 * callback is null, and any exception it throws is dropped, except AbortedException, which passes
 * through and stops the upload. Remote catches that abort, clears local upload state and throws a
 * new AbortedException that carries the WFProcess in use.
 */
package com.miriria.m.network;

import com.miriria.m.model.Page;
import com.miriria.m.model.workflow.WFProcess;

public class BatchUploadProgress {

    public interface Abortable {
        boolean doAbort();
    }

    /**
     * Unchecked, so a callback can throw it from methods that declare no exceptions; process stays
     * null unless the two-argument form is used.
     */
    public static class AbortedException extends RuntimeException {
        public final WFProcess process;
        public AbortedException(String msg) {
            super(msg);
            this.process = null;
        }
        public AbortedException(String msg, WFProcess proc) {
            super(msg);
            this.process = proc;
        }
    }

    public interface Callback {
        void start();
        /**
         * current counts from 1 up to total.
         */
        void doPage(Page p, int current, int total);
        void doMeta();
        void finish();
    }

    // =========================================================================
    // =========================================================================

    static class SafeWrap implements Callback {

        public SafeWrap(Callback cb) {
            this.cb = cb;
        }

        Callback cb;

        @Override
        public void start() {
            if (cb == null) { return; }
            try {
                cb.start();
            } catch (AbortedException e) {
                throw e;
            } catch (Exception e) {
            }
        }

        @Override
        public void doPage(Page p, int current, int total) {
            if (cb == null) { return; }
            try {
                cb.doPage(p, current, total);
            } catch (AbortedException e) {
                throw e;
            } catch (Exception e) {
            }
        }

        @Override
        public void doMeta() {
            if (cb == null) { return; }
            try {
                cb.doMeta();
            } catch (AbortedException e) {
                throw e;
            } catch (Exception e) {
            }
        }

        @Override
        public void finish() {
            if (cb == null) { return; }
            try {
                cb.finish();
            } catch (AbortedException e) {
                throw e;
            } catch (Exception e) {
            }
        }

    }
}
