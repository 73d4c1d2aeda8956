package unnamed;

/**
 * An enemy in battle, built from its row in /data/NPC.db and its skill rows in /data/NPCSkill.db
 * (both opened by BattleScene into npcDb and npcSkillDb).
 * NPC.db: id | name | hp | speed | defense | armour | hitRate | attack | rank | fleeChance (per
 * mille) | reward | dropA id | dropA % | dropB id | dropB % | sprite tail | image tail | side |
 * melee (1 = walks up to its target) | frames before its bullets.
 * NPCSkill.db: npc id, then the eight skill columns: 0 usable (> 0), 1 chance out of 10, 2 aimed at
 * its own side (heal), 3 whole party, 4 heal % of max hp, 5 damage % of attack, 6 status code,
 * 7 bullet pattern. An enemy with no skill row gets one unusable row (plain attacks only).
 */
public final class Enemy {
    public static DataFile npcDb;
    public static DataFile npcSkillDb;

    public String name;
    public int hp;
    public int maxHp;
    public int speed;
    public int defense;
    public int damageReduction; // armour: taken off every packed hit
    private int hitRate;
    private int attack;
    public int rank;
    public int fleeChance;
    public int reward;
    public int[] dropA;
    public int[] dropB;
    public String imageId;
    public String imageIdB;
    public int side;
    private boolean melee;
    public int spawnTimerValue;
    public int[][] skillTable;
    public int chosenSkill = -1;

    public boolean dead;
    public boolean escaped;
    public boolean isBoss;
    public boolean justDied;
    public boolean damaged;
    public boolean flashFlag;
    public int animFrame;
    public int statusFlags;
    public int statusTimer; // status bit 8
    public int statusTimer2; // status bit 2
    public int statusTimer3; // status bit 4
    public int damageDisplay; // below 0 damage, above 0 healing, 0 a miss
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitStep;
    public int spriteSlot;
    public int screenX;
    public int screenY;

    public Enemy(int id) {
        // id must have a row in NPC.db: getRecord gives null otherwise, and row[1] throws.
        String[] row = npcDb.getRecord("" + id);
        name = row[1];
        hp = maxHp = Integer.parseInt(row[2]);
        speed = Integer.parseInt(row[3]);
        defense = Integer.parseInt(row[4]);
        damageReduction = Integer.parseInt(row[5]);
        hitRate = Integer.parseInt(row[6]);
        attack = Integer.parseInt(row[7]);
        rank = Integer.parseInt(row[8]);
        fleeChance = Integer.parseInt(row[9]);
        reward = Integer.parseInt(row[10]);
        dropA = new int[]{Integer.parseInt(row[11]), Integer.parseInt(row[12])};
        dropB = new int[]{Integer.parseInt(row[13]), Integer.parseInt(row[14])};
        imageId = row[15];
        imageIdB = row[16];
        side = Integer.parseInt(row[17]);
        melee = Integer.parseInt(row[18]) != 0;
        spawnTimerValue = Integer.parseInt(row[19]);

        // The cast needs NPCSkill.db's header to type column 0 as int; a short column gives
        // short[] and a ClassCastException.
        int[] owners = (int[]) npcSkillDb.getColumn(0);
        int count = 0;
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == id) {
                count++;
            }
        }
        // Two passes: the first counts this id's rows, the second fills them. With no row, the
        // single row stays all zero, and a column 0 of 0 marks it unusable.
        skillTable = new int[Math.max(count, 1)][8];
        count = 0;
        for (int i = 0; i < owners.length; i++) {
            if (owners[i] == id) {
                String[] cells = npcSkillDb.getRow(i);
                for (int c = 0; c < 8; c++) {
                    // c + 1 skips the npc id; each skill row needs at least 9 cells.
                    skillTable[count][c] = Integer.parseInt(cells[c + 1]);
                }
                count++;
            }
        }
    }

    /**
     * Below 0 is damage, above 0 healing; hp stays within 0..maxHp and 0 kills.
     */
    public void changeHp(int delta) {
        hp += delta;
        if (hp > maxHp) {
            hp = maxHp;
        }
        damageDisplay = delta;
        damaged = true;
        // justDied is set only on the hit that first brings hp to 0; dead is never cleared here.
        if (hp <= 0) {
            hp = 0;
            if (!dead) {
                dead = true;
                justDied = true;
            }
        }
    }

    /**
     * A hit: the low 24 bits are the damage, less the armour (at least 1); the top byte is a status
     * code k, which sets status bit 1 << k and restarts its timer. crit shows the hit doubled.
     */
    public void changeHp(int packed, boolean crit) {
        // >>> gives the top byte as 0 to 255. Code k sets bit 1 << k, so code 3 sets bit 8, which
        // goes with statusTimer. Only codes 1 to 3 restart a timer.
        int status = packed >>> 24;
        if (status > 0) {
            statusFlags |= 1 << status;
            switch (status) {
                case 1:
                    statusTimer2 = 0;
                    break;
                case 2:
                    statusTimer3 = 0;
                    break;
                case 3:
                    statusTimer = 0;
                    break;
                default:
                    break;
            }
        }
        flashFlag = crit;
        // For example, packed 0x02000032 (status 2, damage 50) against armour 20 sets bit 4 and
        // takes 30 hp. Against armour 60 it still takes 1.
        int damage = (packed & 0xFFFFFF) - damageReduction;
        // The floor of 1 keeps a landed hit from showing as a miss, since damageDisplay 0 means a
        // miss.
        changeHp(-(damage < 1 ? 1 : damage));
    }

    /**
     * Called when a status bit has been cleared: the timers of cleared statuses start again.
     */
    public void resetStatus() {
        // The bit-to-timer pairs match changeHp(int, boolean): 8 goes with statusTimer, 2 with
        // statusTimer2, 4 with statusTimer3.
        if ((statusFlags & 8) == 0) {
            statusTimer = 0;
        }
        if ((statusFlags & 2) == 0) {
            statusTimer2 = 0;
        }
        if ((statusFlags & 4) == 0) {
            statusTimer3 = 0;
        }
    }

    /** A melee enemy walks up to its target to act. */
    public boolean isReady() {
        return melee;
    }

    public int getHitRate() {
        return hitRate;
    }

    /**
     * The packed attack: status code << 24 | damage. A chosen skill scales the damage by its
     * column 5 (percent) and carries its column 6 status.
     */
    public int getAttackValue() {
        if (chosenSkill == -1) {
            return attack;
        }
        // For example, attack 40 with column 5 at 150 and column 6 at 1 gives 0x01000000 | 60. The
        // damage must stay below 2^24 to keep out of the status byte. A plain attack carries
        // status 0.
        return skillTable[chosenSkill][6] << 24 | attack * skillTable[chosenSkill][5] / 100;
    }
}
