/*
 * Holds another hero's data read from a stream. load reads a profile record and builds label
 * sprites for title, class and guild. It then reads level, equipped items, base stats, experience
 * values and morale, and derives rankScore and partySize. release hands back the template of each
 * held item and drops the sprites.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class HeroData {
   Equipment[] equipment;
   int morale;
   Sprite titleSprite;
   int statA;
   int statB;
   int equipCount;
   short strength;
   short agility;
   short baseDefense;
   short intelligence;
   short baseAttack;
   short baseLuck;
   int serial;
   int rankScore;
   int level;
   int xp;
   short baseSpeed;
   int partySize;
   Sprite guildLabel;
   Sprite classLabel;
   Item4 profile;
   int experience;

   public final int getClassId() {
      return this.profile.classId;
   }

   public final void load(DataInputStream stream) throws IOException {
      this.profile = new Item4(stream);
      if(this.profile.title != null) {
         this.titleSprite = GameState.createLabel(this.profile.title, 10, new int[]{0});
      }

      this.classLabel = GameState.createLabel(GameState.heroClassNames[this.profile.classId], 10, new int[]{0});
      this.guildLabel = GameState.createLabel("Khong co Hiep hoi", 10, new int[]{0});
      this.serial = GameState.readInt(stream);
      this.level = GameState.readInt(stream);
      // Two ints are read and discarded to keep the stream aligned, as is one short further down.
      GameState.readInt(stream);
      GameState.readInt(stream);
      this.equipCount = GameState.readByte(stream);
      // Always four slots whatever equipCount says; items with slots out of range are read,
      // released and dropped so the stream stays aligned.
      this.equipment = new Equipment[4];

      for(int i = 0; i < this.equipCount; ++i) {
         Inventory2.getInstance();
         Equipment item = (Equipment)Inventory2.readItem(stream);
         // Each item is placed at its own equipSlot index.
         if(item.equipSlot >= 0 && item.equipSlot < this.equipment.length) {
            this.equipment[item.equipSlot] = item;
         } else {
            item.releaseTemplate();
         }
      }

      this.strength = GameState.readShort(stream);
      this.intelligence = GameState.readShort(stream);
      this.agility = GameState.readShort(stream);
      this.baseAttack = GameState.readShort(stream);
      this.baseSpeed = GameState.readShort(stream);
      GameState.readShort(stream);
      this.baseDefense = GameState.readShort(stream);
      this.baseLuck = GameState.readShort(stream);
      this.experience = GameState.readInt(stream);
      this.xp = GameState.readInt(stream);
      this.statA = GameState.readInt(stream);
      this.statB = GameState.readInt(stream);
      PlayerData.getInstance();
      // Runs only after xp, statA and statB have all been read.
      this.rankScore = PlayerData.computeRank(this.xp, this.statA, this.statB);
      this.morale = GameState.readShort(stream);
      Party party;
      // With no party found, partySize defaults to 1.
      if((party = GroupManager.findParty(this.profile.guildId)) != null) {
         this.partySize = party.memberCount;
      } else {
         this.partySize = 1;
      }

   }

   public final void release() {
      // Releases every held item's template before the array is dropped.
      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] != null) {
            this.equipment[i].releaseTemplate();
         }
      }

      this.equipment = null;
      this.classLabel = null;
      this.guildLabel = null;
      this.titleSprite = null;
   }
}
