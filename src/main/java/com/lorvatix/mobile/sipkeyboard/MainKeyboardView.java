/*
 * Turns raw touch events into key presses on the keyboard drawn by the parent view. Each down,
 * move or lift is mapped to a key by its coordinates, and the single tracked current key is then
 * pressed or released, redrawn, and reported to every registered listener. Sliding across keys
 * releases the old key and presses the new one, while lifting on a key reports a key-up rather
 * than a release. Holding the delete key starts a self-repeating long-press callback on a handler,
 * which any release, lift or detach cancels. Listener dispatch and registration share the view's
 * own lock.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorvatix.mobile.utils.Timer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class MainKeyboardView extends KeyboardView {
    private static final int DELAY_LONG_PRESS_RUNNABLE = 300;
    private static final int ONE_FRAME_MILLISECOND = 16;
    /**
     * Set on any lift, including a secondary finger's, and cleared on the next down; while it is
     * set, moves are ignored.
     */
    private boolean isUp;
    private Key currentKey;
    private Handler longPressHandle = new Handler();
    /**
     * Serves both as the wait before the first repeat and as the gap between repeats, so a held
     * delete key fires onLongPress at about 300, 600 and 900 ms.
     */
    private int longPressDelay = DELAY_LONG_PRESS_RUNNABLE;
    /**
     * Reset when a key is pressed; onUpEvent reads it to learn how long the key has looked
     * pressed.
     */
    private final Timer timer = new Timer();

    /**
     * Re-posts itself after each run, so it keeps firing until removeCallbacks stops it; once
     * currentKey is null it does nothing and stops rescheduling.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // key code 32 (space) never repeats on long press
            if (currentKey != null && currentKey.getCode() != Constants.CODE_SPACE) {
                currentKey.onPressed();
                invalidateKey(currentKey);
                synchronized (MainKeyboardView.this) {
                    for (Listener listener : listeners) {
                        listener.onLongPress(currentKey);
                    }
                }
                longPressHandle.postDelayed(this, longPressDelay);
            }
        }
    };

    interface Listener {
        void onKeyPressed(Key key, boolean isUpperCase);

        void onKeyUp(Key key, boolean isUpperCase);

        void onTouchOutside();

        void onKeyReleased(Key key);

        void onLongPress(Key key);
    }

    // Copy-on-write: a listener may remove itself while the list is dispatched (the finish key
    // dismisses the keyboard from inside onKeyUp).
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public MainKeyboardView(Context context) {
        this(context, null);
    }

    public MainKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addListener(Listener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    void removeListener(Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    void removeAllListeners() {
        synchronized (this) {
            listeners.clear();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Without a keyboard nothing can be hit-tested, so the event is left unconsumed.
        if (keyboard == null) {
            return false;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                onDownEvent(event);
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                onOutSideEvent();
                // Outside touches are reported to listeners and then passed to the parent's normal
                // handling.
                return super.onTouchEvent(event);
            }
            case MotionEvent.ACTION_MOVE: {
                onMoveEvent(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                onUpEvent(event);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                releaseCurrentKey();
                break;
            }
            default:
                return super.onTouchEvent(event);
        }
        // Each handled case consumes the event, so the later move and up events of the gesture
        // keep arriving.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps a pending delete repeat from firing after the view has left the window.
        longPressHandle.removeCallbacks(longPressRunnable);
        removeAllListeners();
    }

    private void onOutSideEvent() {
        synchronized (this) {
            for (Listener listener : listeners) {
                listener.onTouchOutside();
            }
        }
    }

    private void onDownEvent(MotionEvent event) {
        isUp = false;
        Key key = detectKey(event);
        //point at a different key
        if (key != null && key != currentKey) {
            releaseCurrentKey();
            updateCurrentKey(key);
            pressKey(key);
        }
    }

    private void onMoveEvent(MotionEvent event) {
        //ignore moves after the finger has been lifted
        if (!isUp) {
            Key key = detectKey(event);
            //point outside the keyboard
            if (key == null) {
                releaseCurrentKey();
                //point at a different key
            } else if (currentKey != key) {
                // Sliding onto another key sends onKeyReleased for the old key and onKeyPressed
                // for the new one, without a fresh touch-down.
                releaseCurrentKey();
                updateCurrentKey(key);
                pressKey(key);
            }
        }
    }

    private void onUpEvent(MotionEvent event) {
        isUp = true;
        final Key key = detectKey(event);
        if (key != null) {
            //if the key was pressed less than a frame ago, release it one frame later
            if (timer.elapsedMillSecond() < ONE_FRAME_MILLISECOND) {
                // For example, a tap lifted 10 ms after the press has its key-up posted 16 ms
                // later, so the pressed state stays visible for at least a frame.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onUpKey(key);
                    }
                }, ONE_FRAME_MILLISECOND);
            } else {
                onUpKey(key);
            }
            // Cleared here when the lift lands on a key; otherwise released below.
            currentKey = null;
        } else {
            // A lift off the keyboard reports onKeyReleased for the tracked key instead of
            // onKeyUp.
            releaseCurrentKey();
        }
    }

    private void updateCurrentKey(Key key) {
        currentKey = key;
    }

    private void releaseCurrentKey() {
        releaseKey(currentKey);
        currentKey = null;
    }

    private void releaseKey(Key key) {
        // Cancelled even when key is null, so a pending repeat cannot outlive the press.
        longPressHandle.removeCallbacks(longPressRunnable);
        if (key != null) {
            key.onReleased();
            invalidateKey(key);
            synchronized (this) {
                for (Listener listener : listeners) {
                    listener.onKeyReleased(key);
                }
            }
        }
    }


    private void onUpKey(Key key) {
        longPressHandle.removeCallbacks(longPressRunnable);
        // The space key gets no key-up callback here, just as pressKey skips it.
        if (key != null && key.getCode() != Constants.CODE_SPACE) {
            key.onReleased();
            invalidateKey(key);
            synchronized (this) {
                for (Listener listener : listeners) {
                    listener.onKeyUp(key, isUpperCase());
                }
            }
        }
    }

    private void pressKey(Key key) {
        if (key != null && key.getCode() != Constants.CODE_SPACE) {
            timer.reset();
            key.onPressed();
            invalidateKey(key);
            // only the key with code -3 repeats while held down
            if (key.getCode() == Constants.CODE_DELETE) {
                longPressHandle.postDelayed(longPressRunnable, longPressDelay);
            }
            synchronized (this) {
                for (Listener listener : listeners) {
                    listener.onKeyPressed(key, isUpperCase());
                }
            }
        }
    }

    @Nullable
    private Key detectKey(MotionEvent event) {
        // The action index picks the pointer that went down or up; for move events it is 0, the
        // first pointer.
        int x = (int) event.getX(event.getActionIndex());
        int y = (int) event.getY(event.getActionIndex());
        return keyboard.getKey(x, y);
    }
}
