// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(false, 0, 0, "mainhand"),
    OFFHAND(false, 1, 5, "offhand"),
    FEET(true, 0, 1, "feet"),
    LEGS(true, 1, 2, "legs"),
    CHEST(true, 2, 3, "chest"),
    HEAD(true, 3, 4, "head");

    private final boolean armor;
    private final int index;
    private final int filterFlag;
    private final String name;

    EquipmentSlot(boolean armor, int index, int filterFlag, String name) {
        this.armor = armor;
        this.index = index;
        this.filterFlag = filterFlag;
        this.name = name;
    }

    public String m_20751_() { return name; }
    public String getName() { return m_20751_(); }
    public boolean m_254934_() { return armor; }
    public boolean isArmor() { return m_254934_(); }

    /** Stand-in: index within the hand list or the armour list (feet 0 .. head 3). */
    public int getIndex() { return index; }
    public int getFilterFlag() { return filterFlag; }
}
