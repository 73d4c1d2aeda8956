/*
 * A map object driven by script calls. "initKSpriteX" loads its sprite, starts any waiting end
 * listener once, shows frame 0 and registers it with the map scene. "openRock" binds the pause
 * arguments and switches to frame 1.
 */
package unnamed;

public final class Box extends BaseObject implements ApiListener {
    public int spriteId;
    public String label;

    public Box(int spriteId) {
        this.spriteId = spriteId;
    }

    public final int getSpriteId() {
        return this.spriteId;
    }

    public final void callApi(ApiArgs args, String api) {
        System.out.println("Box callApi:" + api);
        if (api.equals("initKSpriteX")) {
            // The first string read is the image; the second is passed first to loadSprite.
            String imageName = args.readString();
            this.animation = ResourceLoader.loadSprite(args.readString(), imageName);
            if (this.endListener != null) {
                this.endListener.setRunning(true);
                this.endListener = null;
            }

            this.setFrame(0);
            MapScene.addSprite(this);
            return;
        }

        if (api.equals("openRock")) {
            this.bindPaused(args);
            this.setFrame(1);
        }
    }
}
