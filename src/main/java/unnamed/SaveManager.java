/*
 * Stores game state in named record stores through DataStream. Each save deletes its store,
 * reopens it and writes fields in a fixed order, and each load opens the same name and reads them
 * back in exactly that order. Small stores hold a timestamp, purchase flags, Counters state and
 * player names per slot, while saveMap and loadGame carry a full map snapshot with one private
 * helper per section. All methods share the static stream, so calls must not overlap, and while
 * loadGame runs, the restored map script can read further values from that stream through callApi.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

public final class SaveManager implements ApiListener {
    /**
     * Set at the start of each save or load and read by callApi, so it is the store a running map
     * script reads from.
     */
    private static DataStream stream;
    /**
     * Script object built for the restored map in loadGame, with this instance as its listener.
     */
    private static ApiArgs mapScript;
    /**
     * Written at the end of the map snapshot; only slot 0 is taken from live state, and the other
     * slots carry whatever the last loadCounters read.
     */
    private static int[] extraCounters = new int[10];

    public SaveManager() {
    }

    /**
     * Deletes the slot's store first so the eight bytes below are its only content; slot 3, for
     * example, uses the store jb2_time3.
     */
    public static void saveTime(long time, byte slot) {
        try {
            stream = new DataStream();
            DataStream.deleteStore("jb2_time" + slot);
            stream.open("jb2_time" + slot, 6);
            DataStream out = stream;
            // big-endian, one byte at a time
            out.writeByte((int) (time >>> 56) & 255);
            out.writeByte((int) (time >>> 48) & 255);
            out.writeByte((int) (time >>> 40) & 255);
            out.writeByte((int) (time >>> 32) & 255);
            out.writeByte((int) (time >>> 24) & 255);
            out.writeByte((int) (time >>> 16) & 255);
            out.writeByte((int) (time >>> 8) & 255);
            out.writeByte((int) (time >>> 0) & 255);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        stream = null;
    }

    /**
     * Returns 0 when the slot has no store, because the reads are skipped; close still runs on the
     * unopened stream.
     */
    public static long loadTime(byte slot) {
        long time = 0L;

        try {
            stream = new DataStream();
            if (stream.open("jb2_time" + slot, 1)) {
                // The eight bytes saveTime wrote are read back as two ints, high half first.
                time = (long) stream.readInt() << 32;
                // The mask undoes sign extension of the low half: with a high int of 1 and a low
                // int of -1, adding -1 gives 0xFFFFFFFF, while the masked value gives the saved
                // 0x1FFFFFFFF.
                time += (long) stream.readInt() & 4294967295L;
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
        return time;
    }

    /**
     * Writes two optional byte arrays, each as a presence byte (0 for null, 1 otherwise) followed
     * by its length and its bytes; loadBuyRecord reads them in this order.
     */
    public static void saveBuyRecord() {
        stream = new DataStream();
        DataStream.deleteStore("jb2_buyRecordName");
        stream.open("jb2_buyRecordName", 6);

        try {
            if (Counters.dirtyFlags == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(1);
                stream.writeInt(Counters.dirtyFlags.length);
                stream.writeBytes(Counters.dirtyFlags);
            }

            if (SmsNoteScreen.settings == null) {
                stream.writeByte(0);
            } else {
                stream.writeByte(1);
                stream.writeInt(SmsNoteScreen.settings.length);
                stream.writeBytes(SmsNoteScreen.settings);
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        stream = null;
    }

    /**
     * Returns at once when the store does not exist, leaving both arrays as they were.
     */
    public static void loadBuyRecord() {
        if (!(stream = new DataStream()).open("jb2_buyRecordName", 1)) {
            return;
        }

        try {
            if (stream.readByte() == 1) {
                Counters.dirtyFlags = new byte[stream.readInt()];
                stream.readBytes(Counters.dirtyFlags);
            } else {
                Counters.dirtyFlags = null;
            }

            // Unlike dirtyFlags, a 0 flag here leaves settings and the fields below unchanged.
            if (stream.readByte() == 1) {
                SmsNoteScreen.settings = new byte[stream.readInt()];
                stream.readBytes(SmsNoteScreen.settings);
                // The first nine bytes of settings are unpacked into separate fields, so the saved
                // array must hold at least nine entries.
                SmsNoteScreen.moneyMultiple = SmsNoteScreen.settings[0];
                SmsNoteScreen.noteNum = SmsNoteScreen.settings[1];
                SmsNoteScreen.shield = SmsNoteScreen.settings[2];
                SmsNoteScreen.discount = SmsNoteScreen.settings[3];
                SmsNoteScreen.sendedAllNum = SmsNoteScreen.settings[4];
                SmsNoteScreen.sendCount = SmsNoteScreen.settings[5];
                SmsNoteScreen.buyMoneyTime = SmsNoteScreen.settings[6];
                SmsNoteScreen.haveKey = SmsNoteScreen.settings[7];
                SmsNoteScreen.extraFlag = SmsNoteScreen.settings[8];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        stream.close();
    }

    /**
     * The byte layout of this store is set entirely by Counters.writeState and read back by
     * Counters.readState.
     */
    public static void saveChip(int slot) {
        stream = new DataStream();
        DataStream.deleteStore("jb2_chip" + slot);
        stream.open("jb2_chip" + slot, 6);

        try {
            Counters.writeState(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
    }

    public static void loadChip(int slot) {
        try {
            stream = new DataStream();
            if (stream.open("jb2_chip" + slot, 1)) {
                // A missing store leaves Counters untouched.
                Counters.readState(stream);
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
    }

    /**
     * Writes every entry in order; loadNames reads back exactly two, so callers pass a two-entry
     * array.
     */
    public static void saveNames(String[] names, int slot) {
        try {
            stream = new DataStream();
            DataStream.deleteStore("jb2_name" + slot);
            stream.open("jb2_name" + slot, 6);

            for (int i = 0; i < names.length; ++i) {
                stream.writeUTF(names[i]);
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
    }

    public static String[] loadNames(int slot) {
        // Entries stay null when the slot has no store.
        String[] names = new String[2];

        try {
            stream = new DataStream();
            if (stream.open("jb2_name" + slot, 1)) {
                for (int i = 0; i < names.length; ++i) {
                    names[i] = stream.readUTF();
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stream = null;
        return names;
    }

    /**
     * The write order here is the read order in loadGame. Adding, removing or moving a field needs
     * the same change there, or every later value loads shifted.
     */
    public static void saveMap(String storeName) {
        stream = new DataStream();
        DataStream.deleteStore(storeName);
        stream.open(storeName, 6);
        DataStream out = stream;

        try {
            BoxState.save(out);
            out.writeUTF(MapScene.currentMapName);
            out.writeUTF(ScriptList.mapScriptName);
            System.out.println("KScriptObjXTempManager.getLoadMapScriptName()=" + ScriptList.mapScriptName);
            out.writeInt(MapScene.tileMap.scrollX);
            out.writeInt(MapScene.tileMap.scrollY);
            out.writeInt(MapScene.loadedActors);
            out.writeInt(MapScene.actorCount);
            out.writeInt(ResourceConfig.config.levelK);
            out.writeInt(ResourceConfig.config.levelL);
            out.writeInt(Sprite.faceDirection);
            out.writeInt(Actor.money);
            out.writeInt(MapScene.panSpeedX);
            out.writeInt(MapScene.panSpeedY);
            out.writeBoolean(MapScene.encountersEnabled);
            out.writeBoolean(MapScene.enemiesEnabled);
            // Each section writes its own counts and presence flags, so loadGame can read it back
            // without knowing sizes in advance.
            saveRoutes(out);
            saveHeroes(out);
            saveFighters(out);
            saveLabels(out);
            saveItems(out);
            saveCounters(out);
            // Only the remaining time is kept, not the frame the timer started on.
            out.writeBoolean(Display2.getInstance().showTimer);
            out.writeInt(Display2.getInstance().timeLeft);
            // A presence byte precedes the optional script name; on load, a 0 leaves timeUpScript
            // as it already was.
            if (Display2.getInstance().timeUpScript == null) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                out.writeUTF(Display2.getInstance().timeUpScript);
            }
        } catch (Exception e) {
            Log.log("saveMap wrong");
            e.printStackTrace();
        }

        stream.close();
        stream = null;
    }

    /**
     * This is an instance method because the restored map script is created with this object as
     * its listener, which lets the script call callApi and read from the open stream. It logs and
     * returns when the store is missing.
     */
    public final void loadGame(String storeName) {
        if (!(stream = new DataStream()).open(storeName, 1)) {
            Log.log("没有存档");
            return;
        }

        try {
            BoxState.load(stream);
            MapScene.currentMapName = stream.readUTF();
            ScriptList.mapScriptName = stream.readUTF();
            System.out.println("loadMapScriptName =" + ScriptList.mapScriptName);
            // The script is built from the saved script name right after that name is read.
            mapScript = ScriptManager.getInstance().createActor("" + ScriptList.mapScriptName, this);
            ScriptHandlerPair pair = new ScriptHandlerPair();
            // The previous map script is taken before the new ScriptList empties the stack.
            if (ScriptList.current() != null) {
                pair.callerContext = ScriptList.current().calleeContext;
            }
            new ScriptList();

            pair.calleeContext = mapScript;
            // The new pair becomes the only active script entry, with the previous map script as
            // its caller when there was one.
            ScriptList.scripts.addElement(pair);
            // main runs before the remaining fields are read, so any value it reads through
            // callApi comes from this point of the stream, ahead of scrollX, and moves every read
            // below.
            pair.calleeContext.runLabel("main");
            MapScene.tileMap.scrollX = stream.readInt();
            MapScene.tileMap.scrollY = stream.readInt();
            MapScene.loadedActors = stream.readInt();
            MapScene.actorCount = stream.readInt();
            ResourceConfig.config.levelK = stream.readInt();
            ResourceConfig.config.levelL = stream.readInt();
            Sprite.faceDirection = stream.readInt();
            Actor.money = stream.readInt();
            MapScene.panSpeedX = stream.readInt();
            MapScene.panSpeedY = stream.readInt();
            MapScene.encountersEnabled = stream.readBoolean();
            MapScene.enemiesEnabled = stream.readBoolean();
            loadRoutes(stream);
            loadHeroes(stream);
            loadFighters(stream);
            // Needs at least one fighter: the player's name is copied from soldier 0 once
            // loadFighters has rebuilt the array.
            BeginMidlet.playerName = MapScene.soldiers[0].name;
            loadLabels(stream);
            loadItems(stream);
            loadCounters(stream);
            // routes[0] tells whether the active unit is a fighter (1) or a hero, and its index
            MapScene.routeLeader = MapScene.orders[0][0] == 1
                    ? MapScene.soldiers[MapScene.orders[0][1]]
                    : MapScene.actors[MapScene.orders[0][1]];
            Display2.getInstance().showTimer = stream.readBoolean();
            // The time left becomes the new deadline, counted from now.
            Display2.getInstance().timerLimit = stream.readInt();
            // The restored limit is counted from the current frame, so elapsed time restarts at
            // zero.
            Display2.getInstance().timerStart = Display2.frameCounter;
            // A 0 flag keeps whatever timeUpScript was already set.
            if (stream.readByte() == 1) {
                Display2.getInstance().timeUpScript = stream.readUTF();
            }

            // Cleared only after every section has loaded, and the scene is refreshed last so it
            // sees the restored units and positions.
            Display2.loading = false;
            MapScene.refreshScene();
        } catch (Exception e) {
            Log.log("loadGame wrong");
            e.printStackTrace();
        }

        stream.close();
        stream = null;
    }

    /**
     * Slot 0 is refreshed from Counters.eventCount; the length goes first, so loadCounters sizes
     * the array to whatever was saved.
     */
    private static void saveCounters(DataStream out) throws IOException {
        extraCounters[0] = Counters.eventCount;
        out.writeInt(extraCounters.length);

        for (int i = 0; i < extraCounters.length; ++i) {
            out.writeInt(extraCounters[i]);
        }

    }

    private static void loadCounters(DataStream in) throws IOException {
        // The saved length replaces the array size and must be at least 1 for the eventCount read
        // below.
        extraCounters = new int[in.readInt()];

        for (int i = 0; i < extraCounters.length; ++i) {
            extraCounters[i] = in.readInt();
        }

        Counters.eventCount = extraCounters[0];
    }

    /**
     * Writes each order as two ints, then the team table behind a presence byte, with its row
     * count as a short and three ints per row.
     */
    private static void saveRoutes(DataStream out) throws IOException {
        out.writeInt(MapScene.orders.length);

        for (int i = 0; i < MapScene.orders.length; ++i) {
            out.writeInt(MapScene.orders[i][0]);
            out.writeInt(MapScene.orders[i][1]);
        }

        if (MapScene.teamTable == null) {
            out.writeByte(0);
            return;
        }

        out.writeByte(1);
        out.writeShort(MapScene.teamTable.length);

        for (int i = 0; i < MapScene.teamTable.length; ++i) {
            out.writeInt(MapScene.teamTable[i][0]);
            out.writeInt(MapScene.teamTable[i][1]);
            out.writeInt(MapScene.teamTable[i][2]);
        }

    }

    private static void loadRoutes(DataStream in) throws IOException {
        // orders is always rebuilt, and a count of 0 gives an empty array.
        MapScene.orders = new int[in.readInt()][2];

        for (int i = 0; i < MapScene.orders.length; ++i) {
            MapScene.orders[i][0] = in.readInt();
            MapScene.orders[i][1] = in.readInt();
        }

        // A 0 flag clears the triggers, which were null when the game was saved.
        if (in.readByte() == 1) {
            // The row count comes back as a short, matching writeShort in saveRoutes, so the table
            // must stay within that range.
            MapScene.teamTable = new int[(short) in.readShort()][3];

            for (int i = 0; i < MapScene.teamTable.length; ++i) {
                MapScene.teamTable[i][0] = in.readInt();
                MapScene.teamTable[i][1] = in.readInt();
                MapScene.teamTable[i][2] = in.readInt();
            }
        } else {
            MapScene.teamTable = null;
        }

    }

    /**
     * A null hero array is written as count 0; each hero is written as its rank id followed by its
     * own state.
     */
    private static void saveHeroes(DataStream out) throws IOException {
        System.out.println("in the saveTank =" + MapScene.actors);
        if (MapScene.actors == null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(MapScene.actors.length);

        for (int i = 0; i < MapScene.actors.length; ++i) {
            out.writeInt(MapScene.actors[i].getRank());
            MapScene.actors[i].writeState(out);
        }

    }

    /**
     * A count of 0 sets actors to null, so an empty array saved here also loads as null.
     */
    private static void loadHeroes(DataStream in) throws IOException {
        int count;
        if ((count = in.readInt()) == 0) {
            MapScene.actors = null;
            return;
        }

        MapScene.actors = new Hero[count];

        for (int i = 0; i < count; ++i) {
            // The id written by getRank in saveHeroes, passed to the Hero constructor.
            int heroId = in.readInt();
            if (MapScene.actors[i] == null) {
                MapScene.actors[i] = new Hero(heroId);
            }

            MapScene.actors[i].readState(in);
            int unitClass = MapScene.actors[i].typeId;
            BaseObject hero = MapScene.actors[i];
            // The sprite is chosen by the typeId read back by readState, and setFrame then
            // reapplies the stored frame to the newly loaded animation.
            hero.animation = ResourceLoader.loadSprite(BattleMath.tkActorPaths[unitClass], BattleMath.tkActorScripts[unitClass]);
            MapScene.actors[i].setFrame(((BaseObject) MapScene.actors[i]).frame);
        }

    }

    /**
     * Each array is written as a count, with 0 for null, and then its entries. Unlike the other
     * section writers, this one catches its own IOException, so saveMap goes on writing the next
     * sections after a failure here.
     */
    private static void saveLabels(DataStream out) {
        try {
            out.writeInt(GraphicsUtil.styleA);
            out.writeInt(GraphicsUtil.styleB);
            if (GraphicsUtil.labelsA == null) {
                out.writeInt(0);
            } else {
                out.writeInt(GraphicsUtil.labelsA.length);

                for (int i = 0; i < GraphicsUtil.labelsA.length; ++i) {
                    out.writeUTF(GraphicsUtil.labelsA[i]);
                }
            }

            if (GraphicsUtil.valuesA == null) {
                out.writeInt(0);
            } else {
                out.writeInt(GraphicsUtil.valuesA.length);

                for (int i = 0; i < GraphicsUtil.valuesA.length; ++i) {
                    out.writeInt(GraphicsUtil.valuesA[i]);
                }
            }

            if (GraphicsUtil.labelsB == null) {
                out.writeInt(0);
            } else {
                out.writeInt(GraphicsUtil.labelsB.length);

                for (int i = 0; i < GraphicsUtil.labelsB.length; ++i) {
                    out.writeUTF(GraphicsUtil.labelsB[i]);
                }
            }

            out.writeInt(GraphicsUtil.styleC);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A count of 0 loads as null, as saveLabels writes a null array; the style values are written
     * as ints but cut back to bytes.
     */
    private static void loadLabels(DataStream in) {
        try {
            GraphicsUtil.styleA = (byte) in.readInt();
            GraphicsUtil.styleB = (byte) in.readInt();
            int count;
            if ((count = in.readInt()) != 0) {
                GraphicsUtil.labelsA = new String[count];

                for (int i = 0; i < GraphicsUtil.labelsA.length; ++i) {
                    GraphicsUtil.labelsA[i] = in.readUTF();
                }
            } else {
                GraphicsUtil.labelsA = null;
            }

            if ((count = in.readInt()) != 0) {
                GraphicsUtil.valuesA = new int[count];

                for (int i = 0; i < GraphicsUtil.valuesA.length; ++i) {
                    GraphicsUtil.valuesA[i] = in.readInt();
                }
            } else {
                GraphicsUtil.valuesA = null;
            }

            if ((count = in.readInt()) != 0) {
                GraphicsUtil.labelsB = new String[count];

                for (int i = 0; i < GraphicsUtil.labelsB.length; ++i) {
                    GraphicsUtil.labelsB[i] = in.readUTF();
                }
            } else {
                GraphicsUtil.labelsB = null;
            }

            GraphicsUtil.styleC = (byte) in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same layout as saveHeroes: a count, then for each fighter its rank id and its state.
     */
    private static void saveFighters(DataStream out) throws IOException {
        // Fighters must not be null here, unlike tanks and items.
        out.writeInt(MapScene.soldiers.length);

        for (int i = 0; i < MapScene.soldiers.length; ++i) {
            // The role id, read back by loadFighters as the constructor id.
            out.writeInt(MapScene.soldiers[i].getRank());
            MapScene.soldiers[i].writeState(out);
        }

    }

    /**
     * Unlike loadHeroes, a count of 0 gives an empty array rather than null.
     */
    private static void loadFighters(DataStream in) throws IOException {
        int count;
        MapScene.soldiers = new Fighter[count = in.readInt()];

        for (int i = 0; i < count; ++i) {
            int fighterId = in.readInt();
            if (MapScene.soldiers[i] == null) {
                MapScene.soldiers[i] = new Fighter(fighterId);
            }

            MapScene.soldiers[i].readState(in);
            int unitClass = MapScene.soldiers[i].typeId;
            // Dead fighters get one shared dead sprite instead of their class sprite.
            if (!MapScene.soldiers[i].isDead) {
                BaseObject fighter = MapScene.soldiers[i];
                fighter.animation = ResourceLoader.loadSprite(BattleMath.actorDescriptions[unitClass], BattleMath.actorLabels[unitClass]);
            } else {
                BaseObject fighter = MapScene.soldiers[i];
                fighter.animation = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
            }

            // Reapplies the stored frame to whichever animation was just loaded.
            MapScene.soldiers[i].setFrame(((BaseObject) MapScene.soldiers[i]).frame);
        }

    }

    /**
     * Each item array is a count (0 when null), then for each slot a presence byte, the item's
     * kind byte and its data. Person items use writeState and tank items writeExtra, and each
     * array's total and count array follow it.
     */
    private static void saveItems(DataStream out) throws IOException {
        if (Actor.personItems != null) {
            out.writeInt(Actor.personItems.length);

            for (int i = 0; i < Actor.personItems.length; ++i) {
                if (Actor.personItems[i] != null) {
                    out.writeByte(1);
                    // kind is the byte loadItems switches on to choose which class to build.
                    out.writeByte(Actor.personItems[i].kind);
                    Actor.personItems[i].writeState(out);
                } else {
                    out.writeByte(0);
                }
            }
        } else {
            out.writeInt(0);
        }

        out.writeInt(Actor.personItemTotal);
        if (Actor.personItemCounts != null) {
            out.writeInt(Actor.personItemCounts.length);

            for (int i = 0; i < Actor.personItemCounts.length; ++i) {
                out.writeInt(Actor.personItemCounts[i]);
            }
        } else {
            out.writeInt(0);
        }

        if (Actor.tankItems != null) {
            out.writeInt(Actor.tankItems.length);

            for (int i = 0; i < Actor.tankItems.length; ++i) {
                if (Actor.tankItems[i] != null) {
                    out.writeByte(1);
                    out.writeByte(Actor.tankItems[i].kind);
                    Actor.tankItems[i].writeExtra(out);
                } else {
                    out.writeByte(0);
                }
            }
        } else {
            out.writeInt(0);
        }

        out.writeInt(Actor.tankItemTotal);
        if (Actor.tankItemCounts != null) {
            out.writeInt(Actor.tankItemCounts.length);

            for (int i = 0; i < Actor.tankItemCounts.length; ++i) {
                out.writeInt(Actor.tankItemCounts[i]);
            }
            return;
        }

        out.writeInt(0);
    }

    private static void loadItems(DataStream in) throws IOException {
        int count;
        if ((count = in.readInt()) != 0) {
            Actor.personItems = new Item[count];

            for (int i = 0; i < Actor.personItems.length; ++i) {
                if (in.readByte() == 1) {
                    byte itemType;
                    // Kind 0 builds an ItemRecord and kind 1 an EquipItem; the saved kind must be
                    // one of these for readState below to have an object.
                    if ((itemType = in.readByte()) == 0) {
                        Actor.personItems[i] = new ItemRecord();
                    } else if (itemType == 1) {
                        Actor.personItems[i] = new EquipItem();
                    }

                    Actor.personItems[i].readState(in);
                }
            }
        } else {
            // a count of 0 stands for a null array, as saveItems writes it
            Actor.personItems = null;
        }

        // The total is read whether or not the array was null, since saveItems always writes it.
        Actor.personItemTotal = in.readInt();
        if ((count = in.readInt()) != 0) {
            Actor.personItemCounts = new int[count];

            for (int i = 0; i < Actor.personItemCounts.length; ++i) {
                Actor.personItemCounts[i] = in.readInt();
            }
        } else {
            Actor.personItemCounts = null;
        }

        if ((count = in.readInt()) != 0) {
            Actor.tankItems = new Item[count];

            for (int i = 0; i < Actor.tankItems.length; ++i) {
                if (in.readByte() == 1) {
                    byte itemType;
                    // Tank slots use kinds 2 and 3 for the same two classes, and their data is
                    // read with readExtra to match writeExtra.
                    if ((itemType = in.readByte()) == 2) {
                        Actor.tankItems[i] = new ItemRecord();
                    } else if (itemType == 3) {
                        Actor.tankItems[i] = new EquipItem();
                    }

                    Actor.tankItems[i].readExtra(in);
                }
            }
        } else {
            Actor.tankItems = null;
        }

        // The tank section ends like the person section, with its total and then its count array.
        Actor.tankItemTotal = in.readInt();
        if ((count = in.readInt()) != 0) {
            Actor.tankItemCounts = new int[count];

            for (int i = 0; i < Actor.tankItemCounts.length; ++i) {
                Actor.tankItemCounts[i] = in.readInt();
            }
        } else {
            Actor.tankItemCounts = null;
        }

    }

    /**
     * Serves script reads from the shared stream, which is the save being loaded while loadGame
     * runs main. Each value goes back through args, and other api names are ignored.
     */
    public final void callApi(ApiArgs args, String api) {
        System.out.println("rms callApi:" + api);
        if (api.equals("readUTF")) {
            try {
                args.returnString(stream.readUTF());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (api.equals("readInt")) {
            try {
                args.returnInt(stream.readInt());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (api.equals("readBoolean")) {
            try {
                args.returnBoolean(stream.readBoolean());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
