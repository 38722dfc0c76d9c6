import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
   private static Player musicPlayer2;
   private static int lastVolume;
   public static int dirty;
   public static int musicVolume;
   public static int horizonX;
   public static int columnCount;
   public static int cameraX;
   public static int pageIndex;
   public static int[][] horizonBounds = buildSlopes(baseSlopes);
   public static int cursorX;
   public static int anchorX;
   public static Actor player;
   public static int lastLoadedIndex = -1;
   public static int difficulty2;
   public static boolean facingLeft;
   public static short[][] unitStats;
   public static short[][] cardTable;
   public static short[] cellCodes;
   public static byte[] bonusLetters = new byte[2];
   public static byte[][] nameBytes;
   public static byte[][] backupData;
   public static byte[][] extraBytes;
   public static byte[] assignedRow;
   public static int activeSide;
   public static int activeSide2;
   public static int rightIndex;
   public static int lastSide;
   public static int[] menuOrder;
   public static byte[] currentRecord;
   public static byte[] defaultSelection = {25, 25};
   public static int flags2;
   public static int difficulty = 1;
   public static int fieldLevel;
   public static Sprite audioPlayer;
   public static boolean animating = true;
   public static boolean canContinue = true;
   public static byte flagByte = 0;
   public static int actorId;
   public static short[][] cellRows;
   public static int attemptCount;
   public static int balls;
   public static int attackCount;
   public static int finishTurn;
   public static int applyItem;
   public static short[] scores;
   public static byte[] priceDigits;
   public static byte[] armyIds;
   public static int continueCount;
   public static boolean canSave;
   public static boolean initDone;
   public static int[] attackerSlots;
   public static int[] moraleValues;
   public static int chosenLevel;
   public static int menuIndex;
   public static byte[] attackSlots;
   public static byte[] colorB;
   public static byte[] unitDefense;
   public static byte[] unitSpeed;
   public static byte[] cachedData;
   public static byte[] classSprites;
   public static int listOffset;
   public static int listCount;
   public static byte inputMode;
   public static boolean noSave;
   public static Actor[] actors2;
   public static Random random2;

   // Plays one side's turn until three outs are made; returns true when the match is decided.
   private static boolean runBattleTurn() {
      int batterBase = activeSide2 * 20;
      int pitcherBase = activeSide * 9;
      int pitcherRow = pitcherBase + assignedRow[activeSide];
      if(moraleValues[activeSide] == 0) {
         moraleValues[activeSide] = cardTable[pitcherRow][4];
      }

      short runsAtStart = cardTable[pitcherRow][21];
      int slot = getSlotIndex();
      priceDigits[slot] = (byte)scores[activeSide2];
      boolean decided = false;

      // Each pass resolves one plate appearance; only an out advances attackCount, so walks and
      // hits keep the loop going until the third out or a walk-off.
      while(attackCount != 3) {
         int trend = getTrendModifier(activeSide);
         int batter = batterBase + nameBytes[activeSide2][currentRecord[activeSide2]];
         // trend is a percentage, so a trend of +20 on a base of 300 gives 300 + 60 = 360.
         int hitChance = cellCodes[batter] + trend * cellCodes[batter] / 100;
         // Rates are scaled to a 0..1023 range to match the 10-bit rolls below: a batter with 30
         // of column 4 and 270 of column 2 gets (30<<10)/300 = 102, about a 10% walk chance.
         // Columns 2 and 6 must be nonzero or these divisions throw.
         int walkChance = (unitStats[batter][4] << 10) / (unitStats[batter][2] + unitStats[batter][4]);
         int strikeoutChance = (unitStats[batter][3] << 10) / unitStats[batter][2];
         int doubleChance = (unitStats[batter][8] << 10) / unitStats[batter][6];
         int tripleChance = (unitStats[batter][9] << 10) / unitStats[batter][6];
         int homeRunChance = (unitStats[batter][0] << 10) / unitStats[batter][6];
         // Masking with 0x3ff already yields 0..1023, so Math.abs never changes the value.
         int roll = Math.abs(random2.nextInt() & 0x3ff);
         // Steal attempt from slot 0 into an empty slot 1; the chance is the square of column 13
         // divided by 8, so 16 gives 32 of 1024.
         if(attackerSlots[0] != -1 && attackerSlots[1] == -1 && roll < unitStats[attackerSlots[0]][13] * unitStats[attackerSlots[0]][13] >> 3) {
            unitStats[attackerSlots[0]][28]++;
            attackerSlots[1] = attackerSlots[0];
            attackerSlots[0] = -1;
         }

         if(roll < walkChance) {
            cardTable[pitcherRow][22]++;
            unitStats[batter][26]++;
            // With all three slots filled, a walk forces the slot 2 occupant home before everyone
            // shifts up.
            if(attackerSlots[0] != -1 && attackerSlots[1] != -1 && attackerSlots[2] != -1) {
               releaseSlot(2, batter, pitcherRow, activeSide2);
            }

            if(attackerSlots[0] != -1) {
               if(attackerSlots[1] != -1) {
                  attackerSlots[2] = attackerSlots[1];
               }

               attackerSlots[1] = attackerSlots[0];
            }

            attackerSlots[0] = batter;
         } else {
            unitStats[batter][19]++;
            if(Math.abs(random2.nextInt() & 0x3ff) >= hitChance) {
               // With fewer than two outs and slot 2 occupied, about 25 in 128 outs still let that
               // runner score.
               if(attackCount < 2 && attackerSlots[2] != -1 && Math.abs(random2.nextInt() & 0x7f) < 25) {
                  releaseSlot(2, batter, pitcherRow, activeSide2);
               } else if(Math.abs(random2.nextInt() & 0x3ff) < strikeoutChance) {
                  cardTable[pitcherRow][23]++;
                  unitStats[batter][27]++;
               }

               attackCount++;
            } else {
               int hitRoll = Math.abs(random2.nextInt() & 0x3ff);
               if(hitRoll < doubleChance) {
                  unitStats[batter][22]++;
                  if(attackerSlots[2] != -1) {
                     releaseSlot(2, batter, pitcherRow, activeSide2);
                  }

                  if(attackerSlots[1] != -1) {
                     releaseSlot(1, batter, pitcherRow, activeSide2);
                  }

                  if(attackerSlots[0] != -1) {
                     // On a double the slot 0 runner scores only with column 13 at 17 or more;
                     // otherwise it stops in slot 2.
                     if(unitStats[attackerSlots[0]][13] >= 17) {
                        releaseSlot(0, batter, pitcherRow, activeSide2);
                     } else {
                        attackerSlots[2] = attackerSlots[0];
                        attackerSlots[0] = -1;
                     }
                  }

                  attackerSlots[1] = batter;
               } else if(hitRoll < doubleChance + homeRunChance) {
                  unitStats[batter][24]++;
                  unitStats[batter][25]++;
                  unitStats[batter][20]++;
                  // Scores are capped at 99, so one save byte per inning and the two-digit display
                  // stay valid.
                  if(scores[activeSide2] < 99) {
                     boolean wasAhead = scores[activeSide2] > scores[activeSide];
                     scores[activeSide2]++;
                     if(!wasAhead) {
                        boostMorale(activeSide, activeSide2);
                     }
                  }

                  cardTable[pitcherRow][21]++;
                  // The batter is counted as scoring above; releaseAllSlots then clears the
                  // runners already in slots 0 to 2.
                  releaseAllSlots(batter, pitcherRow, activeSide2);
               } else if(hitRoll < doubleChance + homeRunChance + tripleChance) {
                  unitStats[batter][23]++;
                  releaseAllSlots(batter, pitcherRow, activeSide2);
                  // The batter is placed after the clear so it is not scored along with the
                  // runners.
                  attackerSlots[2] = batter;
               } else {
                  unitStats[batter][21]++;
                  if(attackerSlots[2] != -1) {
                     releaseSlot(2, batter, pitcherRow, activeSide2);
                  }

                  if(attackerSlots[1] != -1) {
                     if(unitStats[attackerSlots[1]][13] >= 15) {
                        releaseSlot(1, batter, pitcherRow, activeSide2);
                     } else {
                        attackerSlots[2] = attackerSlots[1];
                        attackerSlots[1] = -1;
                     }
                  }

                  // On a single the slot 0 runner takes one or two slots depending on column 13,
                  // and then the batter takes slot 0.
                  if(attackerSlots[0] != -1) {
                     if(unitStats[attackerSlots[0]][13] >= 15) {
                        attackerSlots[2] = attackerSlots[0];
                     } else {
                        attackerSlots[1] = attackerSlots[0];
                     }
                  }

                  attackerSlots[0] = batter;
               }
            }
         }

         // The batting order wraps after nine entries, indices 0 to 8.
         if(++currentRecord[activeSide2] > 8) {
            currentRecord[activeSide2] = 0;
         }

         // Runs charged to this pitcher since it took over, used below to decide on a change.
         int runsAllowed = cardTable[pitcherRow][21] - runsAtStart;
         // Stamina in column 25 drops by 1 to 6 every plate appearance and is clamped at zero.
         cardTable[pitcherRow][25] -= 1 + Math.abs(random2.nextInt() % 6);
         if(cardTable[pitcherRow][25] < 0) {
            cardTable[pitcherRow][25] = 0;
         }

         // Below this threshold the morale value rises as stamina falls: with column 6 of 40 the
         // limit is 100, and at stamina 50 a base of 45 becomes 45 + ((45<<7)/100*50 >> 7) = 67.
         int staminaLimit = cardTable[pitcherRow][6] * 5 >> 1;
         if(cardTable[pitcherRow][25] < staminaLimit) {
            // This branch is unreachable after the clamp above, since column 25 is never negative
            // here.
            if(cardTable[pitcherRow][25] < 0) {
               moraleValues[activeSide] = cardTable[pitcherRow][4] << 1;
            } else {
               moraleValues[activeSide] = cardTable[pitcherRow][4] + ((cardTable[pitcherRow][4] << 7) / staminaLimit * (staminaLimit - cardTable[pitcherRow][25]) >> 7);
            }
         }

         // Tired or beaten: bring in the best remaining reserve.
         if(cardTable[pitcherRow][25] <= staminaLimit / 5 || runsAllowed > 1 + Math.abs(random2.nextInt() % 3) && cardTable[pitcherRow][25] <= staminaLimit * 3 / 5
                 || runsAllowed > 4) {
            // Replacements come from the reserve list for this side; with no reserve left the
            // tired pitcher stays in, and only the run count resets.
            if(extraBytes != null && extraBytes[activeSide] != null) {
               boostMorale(activeSide, activeSide2);
               int bestIndex = -1;
               byte best = -1;

               for(int index = 0; index < extraBytes[activeSide].length; ++index) {
                  if(extraBytes[activeSide][index] > best) {
                     bestIndex = index;
                     best = extraBytes[activeSide][index];
                  }
               }

               // Reserve entries are indices into the 20-per-side unit block; pitchers sit from 11
               // upward, so subtracting 11 gives the row within the 9-row pitcher block.
               assignedRow[activeSide] = (byte)(best - 11);
               unitStats[activeSide * 20 + best][18]++;
               // Removing the chosen entry means a reserve can enter only once per match.
               extraBytes[activeSide] = removeByteAt(extraBytes, activeSide, bestIndex);
               pitcherRow = pitcherBase + assignedRow[activeSide];
               moraleValues[activeSide] = cardTable[pitcherRow][4];
            }

            // Runs are counted afresh for the new pitcher, so the check does not trigger again
            // right away.
            runsAtStart = 0;
         }

         // A walk-off: in the final regulation inning or later, on an even half-inning (the home
         // side batting), taking the lead ends the match at once.
         if(finishTurn >= applyItem << 1 && (finishTurn & 1) == 0 && scores[activeSide2] > scores[activeSide]) {
            decided = true;
            break;
         }
      }

      attackCount = 0;
      clearSlots();
      // The inning's run total replaces the score snapshot taken on entry; a value of 99 or less
      // fits one byte.
      priceDigits[slot] = (byte)(scores[activeSide2] - priceDigits[slot]);
      cardTable[pitcherRow][20]++;
      ++finishTurn;
      if(decided) {
         settleMatch(activeSide2, activeSide);
         return true;
      }

      if(activeSide2 == 0) {
         activeSide2 = 1;
         activeSide = 0;
      } else {
         activeSide2 = 0;
         activeSide = 1;
      }

      // After the half-inning is swapped, an even count means the home side would bat next and is
      // already ahead, while an odd count at or past regulation ends the match on any unequal
      // score.
      if(finishTurn >= applyItem << 1) {
         if((finishTurn & 1) == 0) {
            if(scores[activeSide2] > scores[activeSide]) {
               settleMatch(activeSide2, activeSide);
               return true;
            }
         } else if(scores[activeSide2] != scores[activeSide]) {
            int winner;
            int loser;
            if(scores[activeSide2] > scores[activeSide]) {
               winner = activeSide2;
               loser = activeSide;
            } else {
               winner = activeSide;
               loser = activeSide2;
            }

            settleMatch(winner, loser);
            return true;
         }
      }

      return false;
   }

   private static int getTrendModifier(int side) {
      // A morale of 45 gives a neutral 0, 90 gives +100, and the result is floored at -40 so a
      // weak side is never hopeless.
      int modifier = moraleValues[side] * 100 / 45 - 100;
      if(modifier < -40) {
         modifier = -40;
      }

      return modifier;
   }

   private static void finishLevelStats() {
      int row = 9 + assignedRow[1];
      // applyItem * 100 is divided by column 20 first, so integer truncation happens before the
      // multiply; a zero column 20 would throw.
      cardTable[row][19] = (short)(applyItem * 100 / cardTable[row][20] * cardTable[row][21]);
      row = 0 + assignedRow[0];
      cardTable[row][19] = (short)(applyItem * 100 / cardTable[row][20] * cardTable[row][21]);
      regenerateEnergy();
      settleBonuses();
      markCellDone();
      if(difficulty2 >= 3) {
         packWorldBlock();
         updateCellStates();
      } else {
         writeLevelData();
         writeCellStates();
         updateTally();
      }

      attackerSlots = null;
      moraleValues = null;
   }

   /**
    * The runner in the given slot scores; side is the batting side, and activeSide is taken as the
    * fielding side for the lead check and morale.
    */
   private static void releaseSlot(int slot, int batter, int pitcherRow, int side) {
      unitStats[batter][25]++;
      unitStats[attackerSlots[slot]][20]++;
      attackerSlots[slot] = -1;
      if(scores[side] < 99) {
         // Morale changes only when the run ties the game or gives the lead, not when the side was
         // already ahead.
         boolean wasAhead = scores[side] > scores[activeSide];
         scores[side]++;
         if(!wasAhead) {
            boostMorale(activeSide, side);
         }
      }

      cardTable[pitcherRow][21]++;
   }

   private static void releaseAllSlots(int batter, int pitcherRow, int side) {
      if(attackerSlots[0] != -1) {
         releaseSlot(0, batter, pitcherRow, side);
      }

      if(attackerSlots[1] != -1) {
         releaseSlot(1, batter, pitcherRow, side);
      }

      if(attackerSlots[2] != -1) {
         releaseSlot(2, batter, pitcherRow, side);
      }

   }

   private static void newGame() {
      System.gc();
      attackerSlots = new int[3];
      moraleValues = new int[2];
      loadAssets(true);
      resetGame3();

      for(int side = 0; side < 2; ++side) {
         if(defaultSelection[side] != chosenLevel) {
            // Index 8 of a lineup is the starting pitcher slot, offset by 11 into the side's unit
            // block.
            nameBytes[side][8] = (byte)(11 + classSprites[defaultSelection[side]]);
         }

         // A 5% chance per side swaps one random lineup position for unit 8, 9 or 10.
         if(Math.abs(random2.nextInt() % 100) < 5) {
            nameBytes[side][Math.abs(random2.nextInt() & 7)] = (byte)(8 + Math.abs(random2.nextInt() % 3));
         }
      }

      countSlotUsage();
   }

   private static void resetGame3() {
      clearSlots();
      resetStats();
      clearBases();
      lastSide = 0;
      rightIndex = 1;
      // The side given by lastSide bats first; rightIndex fields.
      activeSide2 = lastSide;
      activeSide = rightIndex;
      cursorX = 0;
   }

   private static void resetStats() {
      for(int row = unitStats.length - 1; row >= 0; --row) {
         for(int column = 18; column < 29; ++column) {
            unitStats[row][column] = 0;
         }
      }

      for(int row = cardTable.length - 1; row >= 0; --row) {
         for(int column = 17; column < 27; ++column) {
            // Column 25 is pitcher stamina, refilled from column 8 of cellRows; all other match
            // columns start at zero.
            cardTable[row][column] = column == 25?cellRows[row][8]:0;
         }
      }

   }

   private static void clearSlots() {
      for(int slot = 0; slot < attackerSlots.length; ++slot) {
         attackerSlots[slot] = -1;
      }

   }

   private static boolean hasSaveFlag(int recordId) {
      if(noSave) {
         return false;
      }

      byte[] flags = readSaveRecord(1);
      // Record 1 holds one presence byte per record id, so record id n maps to index n - 1; a
      // missing store reads as absent.
      return flags != null && flags[recordId - 1] != 0;
   }

   private static boolean saveExists() {
      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("GLBBSave", false)).closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void clearSaveFlags(int first, int last) {
      byte[] flags = readSaveRecord(1);

      for(int recordId = first; recordId <= last; ++recordId) {
         // This assumes record 1 exists; readSaveRecord returns null when it cannot be read.
         flags[recordId - 1] = 0;
      }

      writeSaveRecord(1, flags, flags.length);
   }

   private static boolean writeSaveRecord(int recordId, byte[] data, int length) {
      if(noSave) {
         return false;
      }

      byte[] flags;
      (flags = readSaveRecord(1))[recordId - 1] = 1;

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("GLBBSave", false)).setRecord(1, flags, 0, flags.length);
         store.setRecord(recordId, data, 0, length);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static byte[] readSaveRecord(int recordId) {
      byte[] data = null;

      try {
         RecordStore store;
         data = (store = RecordStore.openRecordStore("GLBBSave", false)).getRecord(recordId);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   private static void saveGame() {
      if(difficulty2 == 0) {
         return;
      }

      saveSettings();
      // The fixed layout is: fields at 0..44, inning runs at 45..64, scores at 65..68, then 11
      // shorts per unit row and 10 per card row, followed by the variable-length lists. Record ids
      // 3, 14 and 8 hold the three save slots and must match loadGame.
      byte[] data = new byte[1360];
      byte[] lengths = new byte[4];
      if(backupData != null) {
         if(backupData[0] != null) {
            lengths[0] = (byte)backupData[0].length;
         }

         if(backupData[1] != null) {
            lengths[1] = (byte)backupData[1].length;
         }
      }

      if(extraBytes != null) {
         if(extraBytes[0] != null) {
            lengths[2] = (byte)extraBytes[0].length;
         }

         if(extraBytes[1] != null) {
            lengths[3] = (byte)extraBytes[1].length;
         }
      }

      data[0] = defaultSelection[0];
      data[1] = defaultSelection[1];
      data[2] = (byte)finishTurn;
      data[3] = (byte)applyItem;
      data[4] = (byte)flags2;
      data[5] = (byte)balls;
      data[6] = (byte)attemptCount;
      data[7] = (byte)attackCount;
      data[8] = currentRecord[0];
      data[9] = currentRecord[1];
      data[10] = (byte)(facingLeft?1:0);
      data[11] = (byte)activeSide2;
      data[12] = (byte)activeSide;
      data[13] = (byte)rightIndex;
      data[14] = (byte)lastSide;
      data[15] = bonusLetters[0];
      data[16] = bonusLetters[1];
      System.arraycopy(nameBytes[0], 0, data, 17, 9);
      System.arraycopy(nameBytes[1], 0, data, 26, 9);
      data[35] = assignedRow[0];
      data[36] = assignedRow[1];
      data[37] = attackSlots[0];
      data[38] = attackSlots[1];
      data[39] = colorB[0];
      data[40] = colorB[1];
      data[41] = unitDefense[0];
      data[42] = unitDefense[1];
      data[43] = unitSpeed[0];
      data[44] = unitSpeed[1];
      System.arraycopy(priceDigits, 0, data, 45, 20);
      // Shorts are written two bytes each, in the order loadGame reads them back low byte first.
      int offset = writeShort(data, writeShort(data, 65, scores[0]), scores[1]);

      for(int row = 0; row < unitStats.length; ++row) {
         for(int column = 18; column < 29; ++column) {
            offset = writeShort(data, offset, unitStats[row][column]);
         }
      }

      for(int row = 0; row < cardTable.length; ++row) {
         for(int column = 17; column < 27; ++column) {
            offset = writeShort(data, offset, cardTable[row][column]);
         }
      }

      menuReset();

      for(int index = 0; index < 3; ++index) {
         // An empty army slot is stored as -1 and otherwise holds that actor's ap value.
         data[offset++] = armyIds[index] == 0?-1:(byte)actors2[armyIds[index]].ap;
      }

      for(int index = 0; index < 4; ++index) {
         // Lengths are one signed byte each, so every list must hold at most 127 entries to read
         // back as positive.
         byte[][] source = index < 2?backupData:extraBytes;
         data[offset++] = lengths[index];
         if(lengths[index] > 0) {
            System.arraycopy(source[index & 1], 0, data, offset, lengths[index]);
            offset += lengths[index];
         }
      }

      // When cachedData is null these 18 bytes stay zero, and loadGame still reads them.
      if(cachedData != null) {
         System.arraycopy(cachedData, 0, data, offset, 18);
         offset += 18;
      }

      data[offset++] = (byte)fieldLevel;
      data[offset++] = (byte)difficulty;
      data[offset] = (byte)(animating?1:0);
      if(difficulty2 == 1) {
         writeSaveRecord(3, data, data.length);
      } else if(difficulty2 == 4) {
         writeSaveRecord(14, data, data.length);
      } else {
         writeSaveRecord(8, data, data.length);
      }

      System.gc();
   }

   private static void loadGame(boolean full) {
      byte[] data;
      if((data = readSaveRecord(difficulty2 == 1?3:(difficulty2 == 4?14:8))) != null) {
         int offset = 0;
         if(full) {
            defaultSelection[0] = data[offset++];
            defaultSelection[1] = data[offset++];
            loadAssets(true);
            finishTurn = data[offset++];
            applyItem = data[offset++];
            flags2 = data[offset++];
            balls = data[offset++];
            attemptCount = data[offset++];
            attackCount = data[offset++];
            currentRecord[0] = data[offset++];
            currentRecord[1] = data[offset++];
            facingLeft = data[offset++] == 1;
            activeSide2 = data[offset++];
            activeSide = data[offset++];
            rightIndex = data[offset++];
            lastSide = data[offset++];
            bonusLetters[0] = data[offset++];
            bonusLetters[1] = data[offset++];
            // Fixed offsets are used here, and offset is advanced in step so the reads after it
            // line up with the saved layout.
            System.arraycopy(data, 17, nameBytes[0], 0, 9);
            offset += 9;
            System.arraycopy(data, 26, nameBytes[1], 0, 9);
            offset += 9;
            assignedRow[0] = data[offset++];
            assignedRow[1] = data[offset++];
            attackSlots[0] = data[offset++];
            attackSlots[1] = data[offset++];
            colorB[0] = data[offset++];
            colorB[1] = data[offset++];
            unitDefense[0] = data[offset++];
            unitDefense[1] = data[offset++];
            unitSpeed[0] = data[offset++];
            unitSpeed[1] = data[offset++];
            System.arraycopy(data, 45, priceDigits, 0, 20);
            offset += 20;
            scores[0] = (short)((data[65] & 255) + ((data[66] & 255) << 8));
            offset += 2;
            scores[1] = (short)((data[67] & 255) + ((data[68] & 255) << 8));
            offset += 2;

            for(int row = 0; row < unitStats.length; ++row) {
               for(int column = 18; column < 29; ++column) {
                  unitStats[row][column] = (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                  offset += 2;
               }
            }

            for(int row = 0; row < cardTable.length; ++row) {
               for(int column = 17; column < 27; ++column) {
                  cardTable[row][column] = (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                  offset += 2;
               }
            }

            for(int index = 0; index < 3; ++index) {
               // These are the stored ap values or -1 placed back into armyIds, not the original
               // indices.
               armyIds[index] = data[offset++];
            }

            for(int index = 0; index < 4; ++index) {
               byte length = data[offset++];
               byte[][] target = index < 2?backupData:extraBytes;
               if(length > 0) {
                  target[index & 1] = new byte[length];
                  System.arraycopy(data, offset, target[index & 1], 0, length);
                  offset += length;
               } else {
                  target[index & 1] = null;
               }
            }

            cachedData = new byte[18];
            System.arraycopy(data, offset, cachedData, 0, 18);
            offset += 18;
            fieldLevel = data[offset++];
            setTheme(fieldLevel);
            difficulty = data[offset++];
            animating = data[offset] != 0;
            // These flags come from bytes 7 and 8 of the game record, which hold attackCount and
            // currentRecord[0] there.
            canContinue = data[7] != 0;
            flagByte = data[8];
         } else {
            // A partial load restores only the team choices and side order.
            defaultSelection[0] = data[0];
            defaultSelection[1] = data[1];
            rightIndex = data[13];
            lastSide = data[14];
            bonusLetters[0] = data[15];
            bonusLetters[1] = data[16];
         }

         System.gc();
      }
   }

   private static void saveSettings() {
      byte[] settings = new byte[9];
      settings[0] = (byte)dirty;
      settings[1] = (byte)musicVolume;
      // This reduces to canSave with continueCount at zero or below.
      settings[2] = (byte)(canSave && (!canSave || continueCount <= 0)?1:0);
      settings[3] = (byte)difficulty;
      settings[4] = (byte)(animating?1:0);
      settings[7] = (byte)(canContinue?1:0);
      settings[5] = (byte)(initDone?1:0);
      settings[6] = inputMode;
      settings[8] = flagByte;
      writeSaveRecord(2, settings, settings.length);
   }
}
