/*
 * Canvas that loads game resources on construction, turns key events into a bitmask of held keys,
 * and runs a frame thread that updates and repaints GameEngine at roughly 40 ms per frame. Key
 * callbacks write the static keyState that isKeyHeld reads, while hideNotify and showNotify clear
 * key state and toggle the paused flag that gates the frame loop. start must be called to launch
 * the loop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements Runnable {
    /**
     * Volatile so run sees a reassignment made on another thread; run keeps looping only while
     * this still refers to itself.
     */
    volatile Thread thread = null;
    static int keyState;
    static int pressedKeys;
    static int heldKeys;
    public static long lastFrameTime;
    public long pausedAt = 0L;
    static int pendingSleep = 0;
    boolean paused = false;

    /**
     * The pack l.bin must load first because entries 0 and 1 are then read from it as the image
     * and the data, and prepare runs after both.
     */
    GameView() {
        setFullScreenMode(true);
        GameView.keyState = 0;
        GameView.pressedKeys = 0;
        GameView.heldKeys = 0;
        GameEngine.loadPack("l.bin");
        GameEngine.loadImage("f.png", new ByteArrayInputStream(GameEngine.getPackEntry(0)));
        GameEngine.loadData(new ByteArrayInputStream(GameEngine.getPackEntry(1)));
        GameEngine.prepare();
    }

    protected final void paint(Graphics g) {
        GameEngine.paint(g);
    }

    public static final boolean isKeyHeld(int key) {
        if ((GameView.keyState & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int key) {
        if ((GameView.pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    private void updateKey(int keyCode, boolean pressed) {
        if (keyCode == -10) {
            return;
        }

        // Number, star, pound and the two soft keys set a fixed pattern here; game action bits are
        // ORed on top below.
        int mask = 0;

        // Map specific keycodes for number keys
        if (keyCode == KEY_NUM1) mask = 8192;
        else if (keyCode == KEY_NUM2) mask = 16388;
        else if (keyCode == KEY_NUM3) mask = 32768;
        else if (keyCode == KEY_NUM4) mask = 65537;
        else if (keyCode == KEY_NUM5) mask = 131088;
        else if (keyCode == KEY_NUM6) mask = 262146;
        else if (keyCode == KEY_NUM7) mask = 8912896;
        else if (keyCode == KEY_NUM8) mask = 1048584;
        else if (keyCode == KEY_NUM9) mask = 6291456;
        else if (keyCode == KEY_NUM0) mask = 4096;
        else if (keyCode == KEY_STAR) mask = 8388608;
        else if (keyCode == KEY_POUND) mask = 4194304;
        else if (keyCode == -6) mask = 512;
        else if (keyCode == -7) mask = 1024;

        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            gameAction = keyCode; // keep the raw key code if it has no game action
        }

        // Directions use the low four bits (LEFT 1, RIGHT 2, UP 4, DOWN 8) and FIRE is 16.
        if (gameAction == UP) mask |= 4;
        else if (gameAction == DOWN) mask |= 8;
        else if (gameAction == LEFT) mask |= 1;
        else if (gameAction == RIGHT) mask |= 2;
        else if (gameAction == FIRE) mask |= 16;
        else if (gameAction == KEY_STAR) mask |= 8388608;
        else if (gameAction == KEY_POUND) mask |= 4194304;

        if (pressed) {
            // A press drops any earlier direction; if the new mask has a direction bit, all other
            // bits are dropped too, e.g. FIRE held gives 16, pressing UP gives 16 | 4 = 20, then
            // 20 & 15 = 4.
            GameView.keyState &= ~15;
            GameView.keyState |= mask;
            if ((mask & 15) != 0) {
                GameView.keyState &= 15;
            }
        } else {
            // A release clears only this key's bits.
            GameView.keyState &= ~mask;
        }
    }

    protected final void keyPressed(int keyCode) {
        updateKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        updateKey(keyCode, false);
    }

    protected final void hideNotify() {
        // showNotify turns this into how long the canvas was hidden.
        pausedAt = System.currentTimeMillis();
        GameView.keyState = 0;
        GameView.pressedKeys = 0;
        GameView.heldKeys = 0;
        paused = true;
        GameEngine.pause();
    }

    protected final void showNotify() {
        // Zero means the canvas was never hidden, so the value stays zero.
        if (pausedAt != 0L) {
            pausedAt = System.currentTimeMillis() - pausedAt;
        }
        paused = false;
        GameView.keyState = 0;
        GameView.pressedKeys = 0;
        GameView.heldKeys = 0;
        GameEngine.fullRedraw = true;
        // In state 1 one frame is painted as state 2 before state is restored, both with
        // fullRedraw set.
        if (GameEngine.state == 1) {
            GameEngine.state = 2;
            repaint();
            serviceRepaints();
            GameEngine.state = 1;
        }
        repaint();
        serviceRepaints();
        // Any positive value makes the next frame in run sleep 400 ms once.
        pendingSleep = 20;
        GameEngine.fullRedraw = false;
    }

    final synchronized void start() {
        GameView.keyState = 0;
        GameView.pressedKeys = 0;
        GameView.heldKeys = 0;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        try {
            while (thisThread == thread) {
                while(!paused) {
                    long elapsed, time, frameStart;
                    time = System.currentTimeMillis();
                    GameView.lastFrameTime = time;
                    GameEngine.update();
                    repaint();
                    this.serviceRepaints();
                    frameStart = time;
                    // Read before the optional sleep, so the 400 ms pause is not counted as frame
                    // time.
                    time = System.currentTimeMillis();
                    if (GameView.pendingSleep > 0) {
                        GameView.pendingSleep = 0;
                        Thread.sleep(400L);
                    }
                    time = time - frameStart;
                    // In state 4 the game is stepped once more per frame, except in sub-states 36,
                    // 9, 34, 35 and 38.
                    if (GameEngine.state == 4 && (GameEngine.subState != 36) && (GameEngine.subState != 9) && (GameEngine.subState != 34) && (GameEngine.subState != 35) && (GameEngine.subState != 38)) {
                        GameEngine.stepGame(0, true);
                    }
                    // frames take at least 40 ms
                    elapsed = time;
                    // Clamped to 0..40 ms, then the remainder is waited out; a 15 ms frame waits
                    // 25 ms, while a 55 ms frame clamps to 40 and only yields.
                    if (time < 0L) {
                        elapsed = 0L;
                    } else if (time > 40L) {
                        elapsed = 40L;
                    }
                    if (elapsed < 40L) {
                        // wait needs the monitor of this; any exception ends the loop.
                        synchronized (this) {
                            this.wait(40L - elapsed);
                        }
                    } else {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception ex) {}
    }
}
