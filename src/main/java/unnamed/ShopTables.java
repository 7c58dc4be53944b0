package unnamed;

// 商店表
interface ShopTables {
    // 心: 3 个到 10 个
    int[] heartPrices = {500, 800, 1200, 1700, 2300, 3000, 3800};
    // 能量槽: 2 个到 7 个
    int[] energyPrices = {600, 1000, 1500, 2100, 2800};
    // 技能: 名字, 说明 (文字下标)
    short[][] skillEntries = {{186, 192}, {187, 193}, {188, 194}, {189, 195}, {190, 196}, {191, 197}};
}
