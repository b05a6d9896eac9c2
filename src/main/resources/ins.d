~bGoal~d
Enemies march along the road. Stop them before they leave the map: each one that gets through costs health, and at 0 health the game is over.

~bMoving~d
2 4 6 8 or the arrow keys move the cursor, 1 3 7 9 move it diagonally.

~bBuilding~d
Press 5 on free ground. 4 and 6 choose a tower, 5 builds it. ~c[FFD040]Generators~d give power and every other tower uses some. Kills earn money.

~bTowers~d
Press 5 on a tower: 6 shows the upgrade, 4 the sale, 5 confirms.

~bOther keys~d
0: status panel
Left soft key: back
Right soft key: pause

~uBetween waves~d you can order health and capacity. More capacity unlocks new towers.