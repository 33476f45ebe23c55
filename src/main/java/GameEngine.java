/*
 * Loads a resource pack, images and a text level into shared static fields, then runs the game
 * from them. update derives fresh key presses from the held keys and drives a state machine: state
 * 1 is the title, and state 4 is play with subState 0 running, 9 paused or 34 cleared. stepGame
 * moves the player one cell and collects pickups, and paint draws the title or the grid from the
 * same fields. loadData must run once before play starts, because restarting and painting both
 * read map, mapWidth and pickups.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * The canvas: its size is used for painting, and its paused flag and thread are set by pause
     * and shutdown.
     */
    static GameView display;
    /**
     * When false, the title is not cleared and only its prompt text is drawn again.
     */
    static boolean fullRedraw = false;
    /**
     * 1 shows the title and 4 is play; update and paint test no other values.
     */
    static int state;
    /**
     * Only read in state 4: 0 is play, 9 is the pause menu, and 34 means every pickup has been
     * taken.
     */
    static int subState;
    static byte[][] pack;
    static Hashtable images = new Hashtable();
    // The level's cells, row by row: '#' wall, '.' floor, 'o' pickup.
    static byte[] map;
    static int mapWidth;
    static int mapHeight;
    static int startCell;
    static int playerCell;
    static int taken;
    /**
     * Cell indices of every 'o' in reading order, kept so a restart can put the collected ones
     * back.
     */
    static ShortList pickups = new ShortList(8);

    static final void init() {
        display = new GameView();
    }

    static final void start() {
        display.start();
    }

    static final void pause() {
        display.paused = true;
        // The pause menu is opened only when play is running, so resuming shows the menu instead
        // of dropping straight back into play.
        if (GameEngine.state == 4 && GameEngine.subState == 0) {
            GameEngine.subState = 9;
        }
    }

    static final void shutdown() {
        display.paused = true;
        display.thread = null;
    }

    /**
     * Reads a big-endian short entry count, then for each entry an int length and that many bytes;
     * readFully throws EOFException, wrapped here, if the stream ends early.
     */
    static final void loadPack(String name) {
        try {
            DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/" + name));
            pack = new byte[in.readShort()][];
            for (int i = 0; i < pack.length; i++) {
                pack[i] = new byte[in.readInt()];
                in.readFully(pack[i]);
            }
            in.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    static final byte[] getPackEntry(int index) {
        // Returns the stored array itself, so writes to it change the pack.
        return pack[index];
    }

    static final void loadImage(String name, InputStream in) {
        try {
            // A second image under the same name replaces the first; paint looks up "f.png".
            images.put(name, Image.createImage(in));
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    static final void loadData(InputStream in) {
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    // The first line's cell count fixes the width, so every row must be that long
                    // for i % mapWidth to give the column.
                    if (mapWidth == 0) {
                        mapWidth = cells.size();
                    }
                    // This counts newline characters, so the row count is right only when the last
                    // row ends with one too.
                    mapHeight++;
                    continue;
                }
                if (c == '@') {
                    // The start marker becomes floor, so it never blocks a move or shows as a
                    // wall.
                    startCell = cells.size();
                    c = '.';
                } else if (c == 'o') {
                    pickups.add(cells.size());
                }
                cells.write(c);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        map = cells.toByteArray();
    }

    static final void prepare() {
        GameEngine.state = 1;
    }

    static final void update() {
        // The bits down now but not at the last update: with heldKeys 1 and keyState 17,
        // pressedKeys is 16.
        GameView.pressedKeys = GameView.keyState & ~GameView.heldKeys;
        GameView.heldKeys = GameView.keyState;
        if ((GameEngine.state == 1 && GameView.isKeyPressed(16 | 512))
                || (GameEngine.state == 4 && GameEngine.subState == 34 && GameView.isKeyPressed(16))) {
            // Collected cells were overwritten with '.', so every pickup is restored before each
            // start or restart.
            for (int i = 0; i < pickups.size; i++) {
                map[pickups.items[i]] = 'o';
            }
            playerCell = startCell;
            taken = 0;
            GameEngine.state = 4;
            GameEngine.subState = 0;
        } else if (GameEngine.state == 4 && GameEngine.subState == 0 && GameView.isKeyPressed(512)) {
            GameEngine.subState = 9;
        } else if (GameEngine.state == 4 && GameEngine.subState == 9 && GameView.isKeyPressed(16 | 512)) {
            GameEngine.subState = 0;
        } else if ((GameEngine.state == 1 || GameEngine.subState == 9) && GameView.isKeyPressed(1024)) {
            RF2.instance.quit();
            // The destroyed MIDlet's display serves no more repaints, so the loop's next
            // serviceRepaints would wait for ever; the interrupt ends that wait.
            Thread.currentThread().interrupt();
        }
    }

    static final void stepGame(int keys, boolean input) {
        if (input) {
            keys |= GameView.pressedKeys;
        }
        int next = playerCell;
        // Only one direction is taken per step, in the order left, right, up, down; up and down
        // move a whole row of mapWidth cells.
        if ((keys & 1) != 0) next--;
        else if ((keys & 2) != 0) next++;
        else if ((keys & 4) != 0) next -= mapWidth;
        else if ((keys & 8) != 0) next += mapWidth;
        // next is not range-checked, so moves stay inside map and on their row only where the
        // level rings its floor with '#'.
        if (map[next] == '#') {
            return;
        }
        playerCell = next;
        if (map[next] == 'o') {
            map[next] = '.';
            taken++;
            // Once taken reaches the pickup count, play ends in subState 34, where update accepts
            // key 16 to restart.
            if (taken == pickups.size) {
                GameEngine.subState = 34;
            }
        }
    }

    static final void paint(Graphics g) {
        int width = display.getWidth();
        int height = display.getHeight();
        boolean whole = GameEngine.fullRedraw || GameEngine.state != 1;
        if (whole) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        }
        if (GameEngine.state == 4) {
            int top = g.getFont().getHeight();
            // The largest square size that fits the grid below the status line: on a 240 by 320
            // screen with a 20-pixel font and an 11 by 9 level, that is min(21, 33) = 21.
            int cell = Math.min(width / mapWidth, (height - top) / mapHeight);
            for (int i = 0; i < map.length; i++) {
                if (i == playerCell) g.setColor(0x00FF00);
                else if (map[i] == '#') g.setColor(0x808080);
                else if (map[i] == 'o') g.setColor(0xFFFF00);
                else g.setColor(0x202020);
                // For a width of 11, cell 12 is column 1 and row 1, so it is drawn at x 21 and y
                // 20 + 21.
                g.fillRect(i % mapWidth * cell, top + i / mapWidth * cell, cell, cell);
            }
            String status = taken + "/" + pickups.size;
            if (GameEngine.subState == 34) status += " clear";
            else if (GameEngine.subState == 9) status += " paused";
            g.setColor(0xFFFFFF);
            g.drawString(status, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (whole) {
            g.drawImage((Image) images.get("f.png"), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (GameEngine.state == 1) {
            g.setColor(0xFFFFFF);
            g.drawString("5: play, right soft: exit", width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
