/*
 * Runs a fixed list of callbacks against one shared parameter object and reports whether any of
 * them succeeded. A Param takes its callbacks array from a ReadWriteSet snapshot when it is built.
 * callAll then casts each element to Callback and passes the same Param to each one, so callbacks
 * can hand values to later ones through the Param's extra Bundle. Subclasses override call; the
 * base version does nothing.
 */
package com.taobao.updatecenter.hotpatch;

import android.os.Bundle;

import com.taobao.updatecenter.util.UpdateCenterUtils;

import java.io.Serializable;

public abstract class Callback {
    protected void call(Param param) throws Throwable {
    }

    public static class Param {
        public final Object[] callbacks;
        /**
         * Created lazily by getExtra, so a Param that is never given extras holds no Bundle.
         */
        private Bundle extra;

        /**
         * Leaves callbacks null, which makes callAll return false without calling anything.
         */
        protected Param() {
            this.callbacks = null;
        }

        protected Param(final ReadWriteSet<? extends Callback> callbacks) {
            this.callbacks = callbacks.getSnapshot();
        }

        /**
         * Synchronized so that two threads asking at once get the same Bundle instead of each
         * creating one.
         */
        public synchronized Bundle getExtra() {
            if (extra == null) {
                this.extra = new Bundle();
            }

            return extra;
        }

        /**
         * Returns null both when the key is absent and when its value was not stored through
         * setObjectExtra.
         */
        public Object getObjectExtra(String key) {
            Serializable wrapper = getExtra().getSerializable(key);

            if (wrapper instanceof SerializeWrapper) {
                return ((SerializeWrapper) wrapper).object;
            } else {
                return null;
            }
        }

        public void setObjectExtra(String key, Object object) {
            getExtra().putSerializable(key, new SerializeWrapper(object));
        }

        /**
         * Wraps any object so it can go into the Bundle through putSerializable, whatever its own
         * type.
         */
        private static class SerializeWrapper implements Serializable {
            private static final long serialVersionUID = 1L;
            private Object object;

            public SerializeWrapper(Object o) {
                object = o;
            }
        }
    }

    /**
     * Succeeds if at least one callback returns without throwing. A callback that throws is logged
     * with its index and the loop goes on. For three callbacks where the first two throw and the
     * third returns, the result is true. An empty array leaves isFailAll true and gives false.
     */
    public static final boolean callAll(final Param param) {
        if (param.callbacks == null) {
            UpdateCenterUtils.logAndUsertrack(false, "object was not created", null);
            return false;
        }

        boolean isFailAll = true;
        for (int i = 0; i < param.callbacks.length; i++) {
            try {
                ((Callback) param.callbacks[i]).call(param);
                isFailAll = false;
            } catch (Throwable t) {
                UpdateCenterUtils.logAndUsertrack(false, "call failed : " + i, t);
            }
        }
        if (isFailAll) {
            UpdateCenterUtils.logAndUsertrack(false, "all call failed", null);
            return false;
        } else {
            UpdateCenterUtils.logAndUsertrack(true, "", null);
            return true;
        }
    }
}
