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

    /**
     * Script callbacks: "initKSpriteX" loads the sprite, reports the pending callback once and
     * registers the box on the map.
     */
    public final void callApi(ApiArgs args, String api) {
        System.out.println("Box callApi:" + api);
        if (api.equals("initKSpriteX")) {
            // The first string is the image name and the second the sprite path, which is the
            // reverse of the loadSprite argument order.
            String imageName = args.nextString();
            Sprite2 loaded = ResourceLoader.loadSprite(args.nextString(), imageName);
            this.sprite = loaded;
            if (this.callback != null) {
                // The callback is cleared after use so it completes only once.
                this.callback.complete(true);
                this.callback = null;
            }

            this.setState(0);
            MapScene.addBox(this);
            return;
        }

        if (api.equals("openRock")) {
            this.readArgs(args);
            this.setState(1);
        }
    }
}
