/*
 * Holds the game's whole running state in one shared object: the party, the bags of items,
 * weapons, equips, magic and missions, the current field scene, and the three save slots. enterMap
 * builds a scene from the map table and the per-map event table, and the load methods read rows
 * from the /data tables through RecordTable, adding them to a bag when asked. addActor and
 * removeActor grow and shrink the party array, keep members who leave in savedRoles, and place
 * followers on the leader's trail through updateParty. saveGame and loadGame write and read one
 * record per kind of state, each named with the slot number, in a fixed order that both must keep.
 * Stat helpers and frame and dialog drawing routines are included too.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
	
	/**
	 * Set back to null by reset, so the next getInstance builds a fresh object. The static vectors
	 * and party outlive that, which is why reset clears them itself.
	 */
	private static GameData instance;
	/**
	 * Prefix joined to role sprite and animation names in loadRole, loadEvents and addActor.
	 */
	public static String rolePath = "/role/";
	/**
	 * Prefix joined to battle animation names in loadRole.
	 */
	public static String battlePath = "/battle/";
	/**
	 * Fetched once when this object is built; reset does not refetch them.
	 */
	public KeyInput core = KeyInput.getInstance();
	/**
	 * Its variables array holds the script state that event conditions test and that saveGame
	 * stores as 256 shorts.
	 */
	public ScriptRunner vars = ScriptRunner.getInstance();
    /**
     * Trigger rectangles of the current map, filled by loadEvents and passed to the scene in
     * enterMap. Static, so they outlive a reset instance unless cleared.
     */
    public static Vector eventRects = new Vector(20);
    /**
     * Event actors of the current map, filled by loadEvents and handed to the scene as sprites.
     */
    public static Vector actors = new Vector(20);
    public Actor hero;
    /**
     * Party members in join order; null means no member yet. addActor grows it by one with an
     * array copy, and removeFromParty shrinks it by one.
     */
    public static Actor[] party;
    public Enemy[] enemies;
	public boolean battleFlag;
	/**
	 * Index into party of the leader, whose trail history the followers read in updateParty.
	 */
	public int heroIndex;
	/**
	 * Distance kept between followers; setStepsPerFollower turns it into a number of trail rows.
	 */
	public byte followerGap = 20;
    /**
     * Until setStepsPerFollower runs this stays 0, so every follower reads trail row 0, the
     * leader's own spot.
     */
    public byte stepsPerFollower = 0;


	public GameScene scene;

	public RecordStorage recordStore;

	/**
	 * While set, enterMap rebuilds the scene at savedSceneId and addActor gives no starting gear;
	 * loadInfo and loadRmsInfo clear it once their record opens.
	 */
	public boolean needsReload;

	/**
	 * Store and record names. Each save-slot record gets the slot number appended, so varsRecord
	 * for slot 2 becomes "vars_record2".
	 */
	public String infoStoreName = "smsinfo";
	public String infoRecord = "sms_record";
	public String rmsInfoStore = "rmsinfo";
	public String contentRecord = "content_record";
	public String saveStore = "legame";
	public String varsRecord = "vars_record";
	public String sceneRecord = "scene_record";
	public String actorRecord = "actor_record";
	public String removedActorRecord = "removeActor_record";
	public String removedMagicRecord = "removeActorMagicWeapon_record";
	public String itemBagRecord = "itemInBag_record";
	public String weaponBagRecord = "weaponInBag_record";
	public String weaponHandRecord = "weaponInHand_record";
	public String equipBagRecord = "equipInBag_record";
	public String equipHandRecord = "equipInHand_record";
	public String magicBagRecord = "magicWeaponInBag_record";
	public String magicHandRecord = "magicWeaponInHand_record";
	public String missionHandRecord = "haveMissionInHand_record";
	
	public String mapName;
	public int mapFlag;
	public String mapBgm;
	
	public boolean inBattle;
	public boolean isPaused;
	public int selectedIndex=-1;
	public boolean battleWon;

	public boolean noEscape = false;
	public boolean npcFollowingPath;
	public boolean npcMovingToTarget;
	public boolean heroFollowingPath;
	public boolean heroMovingToTarget;
	public boolean heroPushing;
	public boolean isCleared;
	public boolean freeRoam;
	/**
	 * Starting gold; saveGame writes it into the actor record right after the party.
	 */
	public int gold = 500;
	public boolean pauseMenuOpen;
	public boolean shopOpen;
	public boolean isEnding;
	public boolean slotInfoLoaded;
	public boolean isNewGame;
	public boolean isPlayerTurn;
	public boolean fadeTextShowing;
	public boolean showEnding;
	public String playerName;
	public int direction;

	public boolean isTouched;
	public boolean soundOn;
	public boolean vibrateOn;
	public boolean musicOn;

	public boolean keyLock;

	/**
	 * Hand slots indexed by actor id, not party position, so every party member's id must lie in 0
	 * to 2.
	 */
	public ShopItem[] weaponsInHand = new ShopItem[3];
	/**
	 * Equip hand slots, also indexed by actor id; loadEquipInHand copies the equip's hp bonus onto
	 * the matching member.
	 */
	public SaveRecord[] equipsInHand = new SaveRecord[3];
	public Vector weaponBag = new Vector(10);
	public Vector equipBag = new Vector(10);
	public Vector magicBag = new Vector(10);
	public Vector missionList = new Vector(10);
	/**
	 * Next text row for loadText, cycling through rows 0 to 7.
	 */
	public int textIndex = 0;
	public Vector itemBag = new Vector(10);
	
	public String shopName;
	public ShopItem[] shopWeapons;
	public ItemInfo[] shopItems;
	public SaveRecord[] shopEquips;

	/**
	 * Slot summaries for the three save slots, each array indexed by slot 0 to 2. A flag of 1
	 * marks a used slot, and only used slots carry the other fields in the info record.
	 */
	public byte [] rmsFlags= { 0, 0, 0 } ;
    public String [] rmsNames= { null, null, null } ;
    public short [] rmsLevels= { 1, 1, 1 } ;
    public short [] rmsYears= { 1, 1, 1 } ;
    public byte [] rmsMonths= { 1, 1, 1 } ;
    public byte [] rmsDays= { 1, 1, 1 } ;
    public byte [] rmsHours= { 1, 1, 1 } ;
    public byte [] rmsMinutes= { 1, 1, 1 } ;
    public byte [] rmsSeconds= { 1, 1, 1 } ;

	/**
	 * Scene id read by loadGame and used by enterMap when needsReload is set.
	 */
	public int savedSceneId;
	/**
	 * Members who left the party, kept with their stats so addActor can bring them back as they
	 * were.
	 */
	public Vector savedRoles = new Vector();
	
	/**
	 * Created on the first loadImage call.
	 */
	public Hashtable imageCache;
	/**
	 * Synchronized so two threads asking at once cannot each build their own instance.
	 */
	public static final synchronized GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	/**
	 * Rebuilds the field scene. After a load (needsReload), the old scene is released and a
	 * new one starts at savedSceneId. On the very first call, the hero, items and start map are set
	 * up instead. In both cases scene must exist before loadMap, which writes into it.
	 */
	public final void enterMap() {
		if (needsReload) {
			if (scene != null) {
				clearScene();
				scene = null;
			}

			// Emptying eventRects here makes loadEvents run below, so the triggers and actors
			// match the reloaded script variables.
			eventRects.removeAllElements();
			actors.removeAllElements();

			// The clearScene branch above always leaves scene null here, so a fresh scene is
			// always built.
			if (scene == null) {
				scene = new GameScene();
				scene.sceneId = savedSceneId;
			}

			// Cleared so that later calls, with scene set, skip both branches and only reload the
			// current map.
			needsReload = false;

		} else if (scene == null) {
			scene = new GameScene();
			// loadInitialRole runs before initStartMap because initStartMap writes into hero,
			// which loadInitialRole creates; addActor inside it also stores scene on the hero, so
			// scene is built first.
			loadInitialRole();
			loadItems();
			initStartMap();
		}
		// A call with scene already set and no reload pending comes straight here and reloads the
		// map of scene.sceneId.
		loadMap(scene.sceneId);
		// Events are read only when the list is empty, so a call that kept the list reuses the
		// existing triggers with their current flags.
		if (eventRects.isEmpty()) {
			loadEvents();
		}
		System.out.println(new StringBuffer().append("battleOver")
				.append(battleWon).toString());
		// After a won battle the event sprites already in the scene stay, and only the hero is
		// reset; otherwise the actor list is loaded as sprites.
		if (!battleWon) {
			if (actors != null) {
				scene.loadSprites(actors);
			}
		} else {
			scene.resetHero();
		}
		if (eventRects != null) {
			scene.setTriggers(eventRects);
		}
		// While pauseMenuOpen is set, followers keep their positions and the leader's trail is not
		// restarted.
		if (!pauseMenuOpen) {
			party[heroIndex].initHistory();
			updateParty();
		}
		// Tells the input core the scene changed.
		core.refreshScene = true;
		System.gc();
	}

	/**
	 * Reads map record fields: 0 name, 1 map file, 2 music, 3 flag. If the map cannot be built,
	 * the error is logged and scene.sceneId keeps its previous value.
	 */
	private void loadMap(int sceneId) {
		RecordTable rt = new RecordTable("/data/map.bin");
		DataTable record = rt.readRecord(sceneId);
		mapName = record.getString(0);
		mapBgm = record.getString(2);
		mapFlag = record.getInt(3);
		String mapScript = record.getString(1);
		int c;
		// A map file name with "xml" is rebuilt as the text before the first "xml" plus "map", so
		// "town.xml" becomes "town.map". Names without "xml" are used as they are.
		if ((c = mapScript.indexOf("xml")) != -1) {
			String p = mapScript.substring(0, c);
			mapScript = p + "map";
		}
		System.out.println(mapScript);
		try {
			scene.map = new TileMapView("/map/" + mapScript,
					"/map/", false);
			// Set only after TileMapView is built, so a failure leaves the old id in place.
			scene.sceneId = sceneId;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initStartMap() {
		// Only row 0 is read: column 0 is the scene id, columns 3 and 4 the hero position and
		// column 5 its direction.
		RecordTable rt = new RecordTable("/data/startmap.bin");
		DataTable record = rt.readRecord(0);
		int sceneId = record.getInt(0);
		scene.sceneId = sceneId;

		int x = record.getInt(3);
		int y = record.getInt(4);
		int direction = record.getInt(5);
		// hero must already exist, which enterMap makes sure of by calling loadInitialRole first.
		hero.posX= x;
		hero.posY = y;
		hero.direction = direction;
		hero.visible= true;
		hero.enabled= true;
		hero.action= 0;
		hero.mode= 0;
		hero.resourceDir= rolePath;
	}
	/**
	 * Each event record holds: 1 and 2 position, 3 and 4 size, 5 animation or image name, 6 behavior,
	 * 7 event type, 8 script variable index, 9 comparison code, 10 value. Records with a name
	 * become actors. Records without one become trigger rectangles.
	 */
	private void loadEvents() {
		// Event tables are named by scene id, so scene 3 reads "/event/m3".
		RecordTable rt = new RecordTable("/event/m" + scene.sceneId);
		rt.loadAll();
		
		// recordCount is read after loadAll, which fills the table.
		int count = rt.recordCount;
		for (int i = 0; i < count; i++) {
			DataTable record = rt.readRecord(i);
			int x = record.getInt(1);
			int y = record.getInt(2);
			int w = record.getInt(3);
			int h = record.getInt(4);
			String spriteName = record.getString(5);
			int varIndex = record.getInt(8);
			int compareOp = record.getInt(9);
			int compareValue = record.getInt(10);
			// A non-empty name at column 5 makes a visible actor; an empty or null name makes a
			// trigger rectangle.
			if (spriteName != null && spriteName.length() != 0) {
			
				Actor actor = new Actor();
				int c;
				// "guard.xml" becomes "guard.ani", loaded as an animation; "box.png" becomes
				// "box.ps", loaded as an image sprite. Other names keep the animated flag as the
				// new Actor has it.
				if ((c = spriteName.indexOf("xml")) != -1) {
					String p = spriteName.substring(0, c);
					spriteName = p + "ani";
					actor.animated= true;
				}
				if ((c = spriteName.indexOf("png")) != -1) {
					String p = spriteName.substring(0, c);
					spriteName = p + "ps";
					actor.animated= false;
					actor.imageSprite= true;
				}
				actor.posX= x;
				actor.posY = y;
				// The box hangs from the actor's position at its bottom center. With w 32 and h 48
				// it is Rect(-16, -48, 32, 48). The record index i is stored as the last argument.
				actor.bounds= new Rect(-w >> 1, -h, w, h, i);
				actor.action= 0;
				actor.mode= 1;
				actor.enabled= true;
				actor.visible= true;
				actor.eventType= (byte) record.getInt(7);
				actor.behavior= record.getInt(6);
				// Behavior 3 gets a 128-pixel square area and behavior 4 a 64-pixel one, both
				// centered on the actor.
				if (actor.behavior== 3) {
					actor.triggerArea= new Rect(-64, -64, 128, 128);
				}
				if (actor.behavior== 4) {
					actor.triggerArea= new Rect(-32, -32, 64, 64);
				}
				// Animated actors keep the full animation path and the bare role directory; image
				// actors carry the sprite name inside resourceDir.
				if (actor.animated) {
					actor.roleAnimPath= rolePath + spriteName;
					actor.resourceDir= rolePath;
					
				} else {
					actor.resourceDir= rolePath + spriteName;
					
				}
			
				// hide the event when the script variable fails the comparison
				if(varIndex != -1)
				{
					// Each code keeps the actor visible only when the test holds: 1 equal, 2 not
					// equal, 3 less, 4 less or equal, 5 greater, 6 greater or equal. With code 3,
					// value 5 and a variable of 7, 7 >= 5 hides it. Any other code leaves it
					// visible, and varIndex must be inside the variables array.
					switch (compareOp) {
					case 1:
						if(vars.variables[varIndex] != compareValue)
						{
							actor.visible = false;
						}
						break;
					case 2:
						if(vars.variables[varIndex] == compareValue)
						{
							actor.visible = false;
						}
						break;
					case 3:
						if(vars.variables[varIndex] >= compareValue)
						{
							actor.visible = false;
						}
						break;
					case 4:
						if(vars.variables[varIndex] > compareValue)
						{
							actor.visible = false;
						}
						break;
					case 5:
						if(vars.variables[varIndex] <= compareValue)
						{
							actor.visible = false;
						}
						break;
					case 6:
						if(vars.variables[varIndex] < compareValue)
						{
							actor.visible = false;
						}
						break;
					}
				}
				
				actors.addElement(actor);
			} else {
				// Unlike actor bounds, trigger rectangles are stored in map coordinates as read.
				Rect eventRect = new Rect(x, y, w, h, i);
				// Starts active; the same comparison table as for actors switches it off when its
				// test fails.
				eventRect.flag= true;
				// Column 7 gives the trigger its event type, as it does for actors.
				eventRect.kind= record.getInt(7);
				if(varIndex != -1)
				{
					switch (compareOp) {
					case 1:
						if(vars.variables[varIndex] != compareValue)
						{
							eventRect.flag= false;
						}
						break;
					case 2:
						if(vars.variables[varIndex] == compareValue)
						{
							eventRect.flag= false;
						}
						break;
					case 3:
						if(vars.variables[varIndex] >= compareValue)
						{
							eventRect.flag= false;
						}
						break;
					case 4:
						if(vars.variables[varIndex] > compareValue)
						{
							eventRect.flag= false;
						}
						break;
					case 5:
						if(vars.variables[varIndex] <= compareValue)
						{
							eventRect.flag= false;
						}
						break;
					case 6:
						if(vars.variables[varIndex] < compareValue)
						{
							eventRect.flag= false;
						}
						break;
					}
				}
				eventRects.addElement(eventRect);
			}
		}
	}

	/**
	 * Always builds a new Actor from row roleId of role.bin. Columns 13, 17 and 22 are not read.
	 */
	public static Actor loadRole(int roleId) {
		Actor actor = null;
		RecordTable rt = new RecordTable("/data/role.bin");
		DataTable record = rt.readRecord(roleId);
		actor = new Actor();
		actor.id = roleId;
		actor.name= record.getString(0);
		actor.iconPath= record.getString(1);
		actor.battleAnimPath= record.getString(2);
		actor.roleAnimPath= record.getString(3);
		int c;
		// A battle animation name with "xml" gets "ani" in its place, then the battle prefix:
		// "hero.xml" becomes "/battle/hero.ani".
		if ((c = actor.battleAnimPath.indexOf("xml")) != -1) {
			String p = actor.battleAnimPath.substring(0, c);
			actor.battleAnimPath= p + "ani";
		}
		actor.battleAnimPath = battlePath + actor.battleAnimPath;

		if ((c = actor.roleAnimPath.indexOf("xml")) != -1) {
			String p = actor.roleAnimPath.substring(0, c);
			actor.roleAnimPath= p + "ani";
		}
		// The role animation is rebuilt the same way but with the role prefix.
		actor.roleAnimPath= rolePath + actor.roleAnimPath;
		String icon = actor.iconPath;
		// Only the extension of the icon changes ("face.png" to "face.ps"); no directory is
		// prefixed.
		if ((c = icon.indexOf("png")) != -1) {
			String p = icon.substring(0, c);
			icon = p + "ps";
		}
		
		actor.iconPath= icon;
		actor.level= record.getInt(4);
		actor.exp= record.getInt(5);
		actor.nextExp= record.getInt(6);
		actor.hp= record.getInt(7);
		actor.maxHp= record.getInt(8);
		actor.mp= record.getInt(9);
		actor.maxMp= record.getInt(10);
		actor.attack= record.getInt(11);
		actor.defense= record.getInt(12);
		actor.speed= record.getInt(14);
		actor.hitRate= record.getInt(15);
		actor.dodgeRate= record.getInt(16);
		actor.weaponId= record.getInt(18);
		actor.equipId= record.getInt(19);
		actor.direction= record.getInt(20);
		actor.selectedAttribute= record.getInt(21);
		actor.magicId= record.getInt(23);
		return actor;
	}

	private void loadInitialRole() {
		hero = loadRole(0);
		if (hero != null) {
			hero.action= 0;
			// The hero joins the party only when there is no party yet, so a repeat call does not
			// add a second copy.
			if (party == null) {
				addActor(hero);
			}
		}
	}

	/**
	 * Fills the hand slot of this actor id with a fresh copy from weapon.bin, replacing what was
	 * there. The weapon bag is not touched.
	 */
	private void loadWeaponInHand(int actorId, int weaponId) {
		RecordTable rs = new RecordTable("/data/weapon.bin");
		ShopItem item = new ShopItem();
		DataTable record = rs.readRecord(weaponId);
		item.load(record);
		item.id= weaponId;
		weaponsInHand[actorId] = item;
		System.out.println(new StringBuffer().append("weaponInHandName")
				.append(weaponsInHand[actorId].name).toString());
		System.out.println(new StringBuffer().append("weaponInHandID")
				.append(weaponsInHand[actorId].id).toString());
	}

	private void loadEquipInHand(int actorId, int equipId) {
		RecordTable rs = new RecordTable("/data/equip.bin");
		SaveRecord item = new SaveRecord();
		DataTable record = rs.readRecord(equipId);
		item.load(record);
		item.id= equipId;
		equipsInHand[actorId] = item;
		// Copies the equip's hp bonus to whichever member has this id. party must not be null
		// here.
		for (int i = 0; i < party.length; i++) {
			if (party[i].id== actorId) {
				party[i].equipHp= equipsInHand[actorId].hp;
			}
		}
	}

	/**
	 * With isBag false the weapon is only built, as loadShop does for its list. With isBag true
	 * the returned object is the bag entry itself, so callers can set its equipped flag.
	 */
	public final ShopItem loadWeapon(int weaponId, boolean isBag) {
		RecordTable rs = new RecordTable("/data/weapon.bin");
		ShopItem item = new ShopItem();
		DataTable record = rs.readRecord(weaponId);
		item.load(record);
		item.id= weaponId;
		if (isBag) {
			weaponBag.addElement(item);
		}
		System.gc();
		return item;
	}

	/**
	 * Works like loadWeapon; callers set owner on the returned bag entry.
	 */
	public final SaveRecord loadEquip(int equipId, boolean isBag) {
		RecordTable rs = new RecordTable("/data/equip.bin");
		SaveRecord item = new SaveRecord();
		DataTable record = rs.readRecord(equipId);
		item.load(record);
		item.id= equipId;
		if (isBag) {
			equipBag.addElement(item);
		}
		System.gc();
		return item;
	}

	/**
	 * With isBag set, a magic already in the bag has its count raised by count instead of being
	 * added twice. For example, if the bag holds ids 4 and 7, loading 7 with count 1 raises the
	 * entry for 7 from 1 to 2. The returned object is then a new copy, not the bag entry.
	 */
	public final ItemData loadMagic(int magicId, int count, boolean isBag) {
		RecordTable rs = new RecordTable("/data/Magic.bin");
		ItemData item = new ItemData();
		item.id= magicId;
		DataTable record = rs.readRecord(magicId);
		item.load(record);
		boolean isAdd = false;
		if (isBag) {
			// An empty bag skips the search and adds the magic straight away.
			if (magicBag.size() > 0) {
				// The else branch fires only at the last index, so a match at any index stops the
				// loop before isAdd can be set.
				for (int i = 0; i < magicBag.size(); i++) {
					if (((ItemData) magicBag.elementAt(i)).id
							== item.id) {
						((ItemData) magicBag.elementAt(i)).count += count;
						break;
					} else if (i == magicBag.size() - 1) {
						isAdd = true;
						break;
					}
				}
				if (isAdd) {
					item.count= count;
					magicBag.addElement(item);
				}
			} else {
				item.count= count;
				magicBag.addElement(item);
			}
		}
		return item;
	}
	
	/**
	 * Always appends, so loading the same id twice lists it twice; removeMission removes every
	 * entry with that id.
	 */
	public final NameEntry loadMission(int missionId) {
		RecordTable rt = new RecordTable("/data/mission.bin");
		NameEntry item = new NameEntry();
		DataTable record = rt.readRecord(missionId);
		item.load(record);
		item.id= missionId;
		missionList.addElement(item);
		System.gc();
		return item;
	}

	public final TextRecord loadText() {
		// Wraps before reading, so eight calls give rows 0 to 7 and the ninth starts again at row
		// 0.
		if (textIndex > 7) {
			textIndex = 0;
		}
		RecordTable rt = new RecordTable("/data/text.bin");
		TextRecord item = new TextRecord();
		DataTable record = rt.readRecord(textIndex);
		item.load(record);
		textIndex++;
		return item;
	}
	
	public final void removeMission(int index) {
		for (int i = 0; i < missionList.size(); i++) {
			if (index == ((NameEntry) missionList.elementAt(i)).id) {
				// Stepping i back re-checks the element that moved into this index, so two
				// neighbouring entries with the same id are both removed.
				missionList.removeElementAt(i--);
			}
		}
		System.gc();
	}

	/**
	 * Same merge rule as loadMagic: with isBag set, an id already in the bag has its count raised
	 * instead of being added again. loadShop calls this with count 0 and isBag false.
	 */
	public final ItemInfo loadItem(int itemId, int count, boolean isBag) {
		RecordTable rs = new RecordTable("/data/item.bin");
		ItemInfo item = new ItemInfo();
		item.id= itemId;
		boolean isAdd = false;

		DataTable record = rs.readRecord(itemId);
		item.load(record);

		if (isBag) {
			if (itemBag.size() > 0) {
				for (int i = 0; i < itemBag.size(); i++) {
					if (((ItemInfo) itemBag.elementAt(i)).id == item.id) {
						((ItemInfo) itemBag.elementAt(i)).count += count;
						break;
					} else if (i == itemBag.size() - 1) {
						isAdd = true;
						break;
					}
				}
				if (isAdd) {
					item.count= count;
					itemBag.addElement(item);
				}
			} else {
				item.count= count;
				itemBag.addElement(item);
			}
		}
		
		return item;
	}

	/**
	 * Builds the starting bag: every item row whose inBag field is set is added with the count
	 * from the table and its row index as id.
	 */
	private void loadItems() {
		RecordTable rs = new RecordTable("/data/item.bin");
		int count = rs.recordCount;
		for (int i = 0; i < count; i++) {
			ItemInfo item = new ItemInfo();
			DataTable record = rs.readRecord(i);
			item.load(record);
			item.id= i;
			if (item.inBag) {
				itemBag.addElement(item);
			}
		}
	}

	public final void loadShop(int index) {
		RecordTable rt = new RecordTable("/data/shop.bin");
		// Row columns: 0 shop name, 1 weapon ids, 2 equip ids, 3 item ids. They are read in the
		// order weapons, items, equips.
		DataTable record = rt.readRecord(index);

		shopName = record.getString(0);

		int[] weaponIds = record.getIntArray(1);
		System.out.println(new StringBuffer().append("vv1")
				.append(weaponIds.length).toString());
		// When a list is empty the shop array is not replaced and keeps what it held; clearShop
		// nulls all four.
		if (weaponIds.length > 0) {
			shopWeapons = new ShopItem[weaponIds.length];
			for (int i = 0; i < weaponIds.length; i++) {
				shopWeapons[i] = loadWeapon(weaponIds[i], false);
			}
		}

		int[] itemIds = record.getIntArray(3);
		System.out.println(new StringBuffer().append("vv2")
				.append(itemIds.length).toString());
		if (itemIds.length > 0) {
			shopItems = new ItemInfo[itemIds.length];
			for (int i = 0; i < itemIds.length; i++) {
				shopItems[i] = loadItem(itemIds[i], 0, false);
			}
		}

		int[] equipIds = record.getIntArray(2);
		System.out.println(new StringBuffer().append("vv3")
				.append(equipIds.length).toString());
		if (equipIds.length > 0) {
			System.out.println(new StringBuffer().append("vv3")
					.append(equipIds.length).toString());
			shopEquips = new SaveRecord[equipIds.length];
			for (int i = 0; i < equipIds.length; i++) {
				shopEquips[i] = loadEquip(equipIds[i], false);
			}
		}
	}

	public final void clearShop() {
		shopName = null;
		shopWeapons = null;
		shopItems = null;
		shopEquips = null;
	}

	/**
	 * Each call builds a new Enemy, so two enemies of the same id do not share state.
	 */
	public static Enemy loadEnemy(int enemyId) {
		RecordTable rs = new RecordTable("/data/enemy.bin");
		Enemy en = new Enemy();
		en.id= enemyId;
		en.load(rs.readRecord(enemyId));
		return en;
	}

	public final void reset() {
		// Only the singleton reference is dropped here; the next getInstance builds a new object
		// with default fields.
		instance = null;
		scene = null;

		eventRects.removeAllElements();
		actors.removeAllElements();

		// party is static, so it has to be dropped here or the next instance would start with the
		// old party.
		party = null;

		vars.resetVariables();
	}

	public final void clearScene() {
		// Needs a non-null scene. Each event actor is released before both lists are cleared.
		scene.unload();
		int size= actors.size();
		for (int i = 0; i < size; i++) {
			Actor spr = (Actor) actors.elementAt(i);
			spr.release();
		}

		actors.removeAllElements();
		eventRects.removeAllElements();
		System.gc();
	}

	/**
	 * Clears the field overlays a scene may have been left with: the save-point menu, its
	 * instant-save prompt and the activation prompt.
	 */
	public final void resetSceneFlags() {
		isEnding = false;
		isTouched = false;
		vibrateOn = false;
	}

	/**
	 * Switches to state 7 first, because the current state is cast to SplashScreen right after.
	 */
	public final void setMoveMode(byte moveMode) {
		core.stateManager.setScreen(7);
		((SplashScreen) core.stateManager.getCurrentScreen()).nextState= moveMode;
	}

	private void createRmsInfo(byte rmsNum) {
		// rmsNum must be 0 to 2. The name comes from the first party member and the level from the
		// leader.
		rmsFlags[rmsNum] = 1;
		System.out.println(new StringBuffer().append(
				"createRmsInfo flag[rmsNum]=").append(rmsFlags[rmsNum]).toString());

		rmsNames[rmsNum] = party[0].name;
		rmsLevels[rmsNum] = (short) party[heroIndex].level;

		// Calendar fields by constant: 1 year, 2 month, 5 day of month, 11 hour of day, 12 minute,
		// 13 second.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		System.out.println(new StringBuffer().append("calendar.getTime=")
				.append(calendar.getTime()).toString());
		int year = calendar.get(1);
		int month = calendar.get(2);
		int day = calendar.get(5);
		int hour = calendar.get(11);
		int minute = calendar.get(12);
		int second = calendar.get(13);

		rmsYears[rmsNum] = (short) year;
		// Calendar months start at 0, so March comes back as 2 and is stored as 3.
		rmsMonths[rmsNum] = (byte) (month + 1);
		rmsDays[rmsNum] = (byte) day;
		rmsHours[rmsNum] = (byte) hour;
		rmsMinutes[rmsNum] = (byte) minute;
		rmsSeconds[rmsNum] = (byte) second;

		System.out.println(new StringBuffer().append("names[rmsNum]=").append(
				rmsNames[rmsNum]).toString());
		System.out.println(new StringBuffer().append("levels[rmsNum]=").append(
				rmsLevels[rmsNum]).toString());
		System.out.println(new StringBuffer().append("生成时间=").append(
				rmsYears[rmsNum]).append("/").append(rmsMonths[rmsNum])
				.append("/").append(rmsDays[rmsNum]).append(" ").append(
						rmsHours[rmsNum]).append(":").append(rmsMinutes[rmsNum])
				.append(":").append(rmsSeconds[rmsNum]).toString());
	}

	/**
	 * Writes the sound flag then the music flag; loadInfo reads them back in that order.
	 */
	public final void saveInfo() {
		DataOutputStream dos = null;
		try {
			recordStore = new RecordStorage();
			recordStore.open(infoStoreName);

			dos = recordStore.openOutput(infoRecord, false);
			dos.writeBoolean(soundOn);
			dos.writeBoolean(musicOn);

			recordStore.save(infoRecord);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The store object is dropped after each save or load, so every call opens its own.
		recordStore = null;
	}
	public final void loadInfo() {
		DataInputStream dos = null;
		try {
			recordStore = new RecordStorage();
			recordStore.open(infoStoreName);
			dos = recordStore.openInput(infoRecord);

			// Values read before a failure are kept; a failure on the first read leaves both flags
			// unchanged.
			GameData.getInstance().soundOn = dos.readBoolean();
			GameData.getInstance().musicOn = dos.readBoolean();

			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					// This is reached only when the input stream was opened, so a missing record
					// leaves needsReload unchanged.
					GameData.getInstance().needsReload = false;
					dos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;
	}
	/**
	 * Fills this slot's summary first, then rewrites all three slots, so the info record always
	 * describes every slot.
	 */
	public final void saveRmsInfo(byte rmsNum) {
		createRmsInfo(rmsNum);
		DataOutputStream dos = null;
		try {
			recordStore = new RecordStorage();
			recordStore.open(rmsInfoStore);

			dos = recordStore.openOutput(contentRecord, false);

			for (int j = 0; j < 3; j++) {
				
				System.out.println(new StringBuffer().append(
						"saveRmsInfo flag[").append(j)
						.append("]=").append(rmsFlags[j]).toString());
				// Layout per slot: flag byte, then, for a used slot only, name as UTF, level and
				// year as shorts, then month, day, hour, minute and second as bytes. loadRmsInfo
				// reads the same layout.
				dos.writeByte(rmsFlags[j]);
				if (rmsFlags[j] == 1) {
					dos.writeUTF(rmsNames[j]);
					dos.writeShort(rmsLevels[j]);
					dos.writeShort(rmsYears[j]);
					dos.writeByte(rmsMonths[j]);
					dos.writeByte(rmsDays[j]);
					dos.writeByte(rmsHours[j]);
					dos.writeByte(rmsMinutes[j]);
					dos.writeByte(rmsSeconds[j]);
					
					System.out.println(new StringBuffer().append("names[").append(
							j).append("]=").append(rmsNames[j]).toString());
					System.out.println(new StringBuffer().append("levels[").append(
							j).append("]=").append(rmsLevels[j]).toString());
					System.out.println(new StringBuffer().append("years[").append(
							j).append("]=").append(rmsYears[j]).toString());
					System.out.println(new StringBuffer().append("months[").append(
							j).append("]=").append(rmsMonths[j]).toString());
					System.out.println(new StringBuffer().append("days[").append(
							j).append("]=").append(rmsDays[j]).toString());
					System.out.println(new StringBuffer().append("hours[").append(
							j).append("]=").append(rmsHours[j]).toString());
					System.out.println(new StringBuffer().append("minutes[").append(
							j).append("]=").append(rmsMinutes[j]).toString());
					System.out.println(new StringBuffer().append("seconds[").append(
							j).append("]=").append(rmsSeconds[j]).toString());
					
					
				}
			}

			recordStore.save(contentRecord);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;

	}

	public final void loadRmsInfo() {
		DataInputStream dis = null;
		try {
			recordStore = new RecordStorage();
			recordStore.open(rmsInfoStore);
			dis = recordStore.openInput(contentRecord);
			// Set once the record opens, before any slot is read, so it stays set even if a read
			// fails later.
			slotInfoLoaded = true;
			for (int j = 0; j < 3; j++) {
				
				rmsFlags[j] = dis.readByte();
				System.out.println(new StringBuffer().append(
						"loadRmsInfo flag[").append(j).append("]=").append(
						rmsFlags[j]).toString());
				// Unused slots read nothing more, so their name, level and time keep their current
				// values.
				if (rmsFlags[j] == 1) {
					
					System.out.println(new StringBuffer().append("names[").append(
							j).append("]=").append(rmsNames[j]).toString());
					System.out.println(new StringBuffer().append("levels[").append(
							j).append("]=").append(rmsLevels[j]).toString());
					System.out.println(new StringBuffer().append("years[").append(
							j).append("]=").append(rmsYears[j]).toString());
					System.out.println(new StringBuffer().append("months[").append(
							j).append("]=").append(rmsMonths[j]).toString());
					System.out.println(new StringBuffer().append("days[").append(
							j).append("]=").append(rmsDays[j]).toString());
					System.out.println(new StringBuffer().append("hours[").append(
							j).append("]=").append(rmsHours[j]).toString());
					System.out.println(new StringBuffer().append("minutes[").append(
							j).append("]=").append(rmsMinutes[j]).toString());
					System.out.println(new StringBuffer().append("seconds[").append(
							j).append("]=").append(rmsSeconds[j]).toString());
					
					rmsNames[j] = dis.readUTF();
					rmsLevels[j] = dis.readShort();
					rmsYears[j] = dis.readShort();
					rmsMonths[j] = dis.readByte();
					rmsDays[j] = dis.readByte();
					rmsHours[j] = dis.readByte();
					rmsMinutes[j] = dis.readByte();
					rmsSeconds[j] = dis.readByte();
				}
			}

			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					GameData.getInstance().needsReload = false;
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;
	}

	/**
	 * Writes one record per kind of state, each named with the slot number appended. loadGame
	 * reads them in the same order and layout, so a change here must be matched there.
	 */
	public final void saveGame(int rmsNum) {
		DataOutputStream dos = null;
		try {
			recordStore = new RecordStorage();
			recordStore.open(saveStore);

			dos = recordStore.openOutput(new StringBuffer().append(varsRecord).append(
					rmsNum).toString(), false);
			// All 256 script variables go out as shorts, so each value keeps only its low 16 bits.
			for (int i = 0; i < 256; i++) {
				dos.writeShort(vars.variables[i]);
			}
			recordStore.save(new StringBuffer().append(varsRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(sceneRecord)
					.append(rmsNum).toString(), false);
			dos.writeShort(scene.sceneId);
			recordStore.save(new StringBuffer().append(sceneRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(actorRecord).append(
					rmsNum).toString(), false);
			// Layout: member count, each member through writeActor, then gold and the cleared
			// flag.
			dos.writeShort(party.length);
			for (int i = 0; i < party.length; i++) {
				writeActor(party[i], dos);
			}
			dos.writeInt(gold);
			dos.writeBoolean(isCleared);
			recordStore.save(new StringBuffer().append(actorRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(
					removedActorRecord).append(rmsNum).toString(), false);
			dos.writeShort(savedRoles.size());
			for (int i = 0; i < savedRoles.size(); i++) {
				writeActor((Actor)savedRoles.elementAt(i), dos);
			}
			recordStore.save(new StringBuffer().append(removedActorRecord)
					.append(rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(removedMagicRecord)
					.append(rmsNum).toString(), false);
			// A leading false marks no saved members; otherwise, for each saved member in
			// savedRoles order, a count of magics followed by their ids.
			if (savedRoles.size() == 0) {
				dos.writeBoolean(false);
			} else {
				dos.writeBoolean(true);
				for (int i = 0; i < savedRoles.size(); i++) {
					dos.writeShort(((Actor)savedRoles.elementAt(i)).magics
							.size());
					for (int j = 0; j < ((Actor)savedRoles.elementAt(i)).magics
							.size(); j++) {
						writeMagicInHand(((ItemData)((Actor)savedRoles
								.elementAt(i)).magics.elementAt(j)), dos);
					}
				}
			}
			recordStore.save(new StringBuffer().append(removedMagicRecord)
					.append(rmsNum).toString());
			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(itemBagRecord).append(
					rmsNum).toString(), false);
			dos.writeShort(itemBag.size());
			for (int i = 0; i < itemBag.size(); i++) {
				writeItem(((ItemInfo)itemBag.elementAt(i)), dos);
			}
			recordStore.save(new StringBuffer().append(itemBagRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(weaponBagRecord)
					.append(rmsNum).toString(), false);
			dos.writeShort(weaponBag.size());
			for (int i = 0; i < weaponBag.size(); i++) {
				writeWeapon(((ShopItem)weaponBag.elementAt(i)), dos);
			}
			recordStore.save(new StringBuffer().append(weaponBagRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(weaponHandRecord)
					.append(rmsNum).toString(), false);
			// The slot count comes first, then each slot's weapon id or -1 for an empty hand.
			dos.writeShort(weaponsInHand.length);
			for (int i = 0; i < weaponsInHand.length; i++) {
				writeWeaponInHand(weaponsInHand[i], dos);
			}
			recordStore.save(new StringBuffer().append(weaponHandRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(equipBagRecord)
					.append(rmsNum).toString(), false);
			dos.writeShort(equipBag.size());
			for (int i = 0; i < equipBag.size(); i++) {
				writeEquip(((SaveRecord)equipBag.elementAt(i)), dos);
			}
			recordStore.save(new StringBuffer().append(equipBagRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(equipHandRecord)
					.append(rmsNum).toString(), false);
			dos.writeShort(equipsInHand.length);
			for (int i = 0; i < equipsInHand.length; i++) {
				writeEquipInHand(equipsInHand[i], dos);
			}
			recordStore.save(new StringBuffer().append(equipHandRecord).append(
					rmsNum).toString());

			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(magicBagRecord)
					.append(rmsNum).toString(), false);
			dos.writeShort(magicBag.size());
			for (int i = 0; i < magicBag.size(); i++) {
				writeMagic(((ItemData)magicBag.elementAt(i)), dos);
			}
			recordStore.save(new StringBuffer().append(magicBagRecord).append(
					rmsNum).toString());
			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(magicHandRecord)
					.append(rmsNum).toString(), false);
			// No member count is written; loadGame reads one list per member of the party it
			// rebuilt from the actor record, so both must hold the same members in the same order.
			for (int i = 0; i < party.length; i++) {
				dos.writeShort(party[i].magics.size());
				for (int j = 0; j < party[i].magics.size(); j++) {
					writeMagicInHand(((ItemData)party[i].magics
							.elementAt(j)), dos);
				}
			}
			recordStore.save(new StringBuffer().append(magicHandRecord).append(
					rmsNum).toString());
			dos = null;
			dos = recordStore.openOutput(new StringBuffer().append(missionHandRecord)
					.append(rmsNum).toString(), false);
			dos.writeShort(missionList.size());
			for (int i = 0; i < missionList.size(); i++) {
				writeMission(((NameEntry)missionList.elementAt(i)), dos);
			}
			recordStore.save(new StringBuffer().append(missionHandRecord)
					.append(rmsNum).toString());
		} catch (Exception e) {
			// A failure stops at that record; records saved before it stay written.
			e.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;

	}

	/**
	 * Field order must match readActor and readSavedRole exactly.
	 */
	private static void writeActor(Actor actor, DataOutputStream dos)
			throws IOException {
		dos.writeShort(actor.id);
		dos.writeShort(actor.posX);
		dos.writeShort(actor.posY);
		dos.writeShort(actor.direction);
		dos.writeShort(actor.pose);
		dos.writeShort(actor.level);
		dos.writeInt(actor.exp);
		dos.writeInt(actor.nextExp);
		dos.writeInt(actor.hp);
		dos.writeInt(actor.maxHp);
		dos.writeInt(actor.mp);
		dos.writeInt(actor.maxMp);
		dos.writeShort(actor.attack);
		dos.writeShort(actor.defense);
		dos.writeShort(actor.luck);
		dos.writeShort(actor.speed);
		dos.writeShort(actor.hitRate);
		dos.writeShort(actor.dodgeRate);
		dos.writeShort(actor.equipHp);
		dos.writeUTF(actor.roleAnimPath);
		dos.writeUTF(actor.battleAnimPath);
		dos.writeUTF(actor.iconPath);
		dos.writeBoolean(actor.equipped);
	}

	private static void writeItem(ItemInfo item, DataOutputStream dos)
			throws IOException {
		dos.writeShort(item.id);
		dos.writeShort(item.count);
	}

	private static void writeWeapon(ShopItem item, DataOutputStream dos)
			throws IOException {
		dos.writeShort(item.id);
		dos.writeBoolean(item.equipped);
	}

	private static void writeWeaponInHand(ShopItem item, DataOutputStream dos)
			throws IOException {
		if (item != null) {
			dos.writeShort(item.id);
			System.out.println(new StringBuffer().append("weapon").append(
					item.name).toString());
		} else {
			// -1 marks an empty hand; loadGame tests for it and clears the slot.
			dos.writeShort(-1);
		}
	}

	private static void writeEquip(SaveRecord item, DataOutputStream dos)
			throws IOException {
		dos.writeShort(item.id);
		dos.writeShort(item.owner);
	}

	private static void writeEquipInHand(SaveRecord item, DataOutputStream dos)
			throws IOException {
		if (item != null) {
			dos.writeShort( item.id );
		} else {
			dos.writeShort(-1);
		}
	}

	private static void writeMagic(ItemData item, DataOutputStream dos)
			throws IOException {
		dos.writeShort(item.id);
		dos.writeShort(item.count);
	}

	private static void writeMagicInHand(ItemData item, DataOutputStream dos)
			throws IOException {
		dos.writeShort( item.id );
	}

	private static void writeMission(NameEntry item, DataOutputStream dos)
			throws IOException {
		dos.writeShort(item.id);
	}

	public final void loadGame(int rmsNum) {
		DataInputStream dis = null;
		try {
			recordStore = new RecordStorage();
			recordStore.open(saveStore);

			dis = recordStore.openInput(new StringBuffer().append(
					varsRecord).append(rmsNum).toString());
			for (int i = 0; i < 256; i++) {
				// Stores back each 16-bit value written by saveGame.
				vars.variables[i] = dis.readShort();
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(sceneRecord)
					.append(rmsNum).toString());
			savedSceneId= dis.readShort();
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(actorRecord).append(
					rmsNum).toString());
			// The member count is narrowed to a byte.
			byte partySize = (byte) dis.readShort();
			// Clearing the party first lets readActor rebuild it through addActor. addActor skips
			// re-adding starting gear because each saved actor comes back with its equipped flag
			// set. savedRoles is cleared first too, so addActor swaps no member who left this session
			// in for the saved one; the save's own list is read below.
			savedRoles.removeAllElements();
			party = null;
			for (int i = 0; i < partySize; i++) {
				readActor(dis);
			}
			gold = dis.readInt();
			isCleared = dis.readBoolean();
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(
					removedActorRecord).append(rmsNum).toString());
			byte listSize = (byte) dis.readShort();
			for (int i = 0; i < listSize; i++) {
				readSavedRole(dis);
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(removedMagicRecord)
					.append(rmsNum).toString());
			// Magic lists are rebuilt with isBag false, so they make copies and leave the magic
			// bag as it is.
			boolean hasMagicLists = dis.readBoolean();
			if (hasMagicLists) {
				for (int i = 0; i < savedRoles.size(); i++) {
					((Actor)savedRoles.elementAt(i)).magics
							.removeAllElements();
					int count = dis.readShort();

					for (int j = 0; j < count; j++) {
						((Actor)savedRoles.elementAt(i)).magics
								.addElement(loadMagic(
										readMagicInHandId(dis), 1, false));
					}
				}
			}

			dis.close();
			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(itemBagRecord)
					.append(rmsNum).toString());
			int itemCount = dis.readShort();
			// The bag is cleared after the count is read; loadItem with isBag set merges any
			// repeated id.
			itemBag.removeAllElements();
			for (int i = 0; i < itemCount; i++) {
				// Java evaluates arguments left to right, so the id is read before the count,
				// matching writeItem.
				loadItem(readItemId(dis), readItemCount(dis), true);
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(weaponBagRecord)
					.append(rmsNum).toString());
			int weaponCount = dis.readShort();
			weaponBag.removeAllElements();
			for (int i = 0; i < weaponCount; i++) {
				// The weapon is added to the bag first, then its equipped flag is read and set on
				// that entry.
				loadWeapon(readWeaponId(dis), true).equipped= readFlag(dis);
			}
			dis.close();
			dis = null;

			dis = recordStore.openInput(new StringBuffer().append(weaponHandRecord)
					.append(rmsNum).toString());
			// Slots beyond the saved count keep their current contents.
			int weaponSlotCount = dis.readShort();
			for (int i = 0; i < weaponSlotCount; i++) {
				int id = readWeaponSlot(dis);
				if (id != -1) {
					loadWeaponInHand(i, id);
				} else {
					weaponsInHand[i] = null;
				}
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(equipBagRecord)
					.append(rmsNum).toString());
			int equipCount = dis.readShort();
			equipBag.removeAllElements();
			for (int i = 0; i < equipCount; i++) {
				loadEquip(readEquipId(dis), true).owner = readEquipOwner(dis);
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(equipHandRecord)
					.append(rmsNum).toString());
			int equipSlotCount = dis.readShort();
			for (int i = 0; i < equipSlotCount; i++) {
				int id = readEquipSlot(dis);
				if (id != -1) {
					// loadEquipInHand walks party, so the party must be rebuilt from the actor
					// record before this point.
					loadEquipInHand(i, id);
				} else {
					equipsInHand[i] = null;
				}
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(magicBagRecord)
					.append(rmsNum).toString());
			int savedMagicCount = dis.readShort();
			magicBag.removeAllElements();
			for (int i = 0; i < savedMagicCount; i++) {
				// Id before count, as writeMagic wrote them.
				loadMagic(readMagicId(dis), readMagicCount(dis), true);
			}
			dis.close();

			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(magicHandRecord)
					.append(rmsNum).toString());
			for (int i = 0; i < party.length; i++) {
				party[i].magics.removeAllElements();
				int magicCount = dis.readShort();
				
				for (int k = 0; k < magicCount; k++) {
					// Each magic in a member's list is a separate copy with count 1.
					party[i].magics.addElement(loadMagic(readMagicInHandId(dis),1, false));
				}
			}
			dis.close();
			
			dis = null;
			dis = recordStore.openInput(new StringBuffer().append(missionHandRecord)
					.append(rmsNum).toString());
			int missionCount = dis.readShort();
			missionList.removeAllElements();
			for (int i = 0; i < missionCount; i++) {
				// The list was cleared above, so each saved mission id is appended once.
				loadMission(readMissionId(dis));
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;

	}

	private void readActor(DataInputStream dis) throws IOException {
		short actorId = dis.readShort();
		// Fields the save does not hold, such as name, weaponId, equipId and magicId, come from
		// role.bin; the rest are replaced by the saved values.
		Actor actor = loadRole(actorId);
		// The member with id 0 becomes hero again.
		if (actorId == 0) {
			hero = actor;
		}
		actor.id= actorId;
		actor.posX= dis.readShort();
		actor.posY = dis.readShort();
		actor.direction= dis.readShort();
		actor.pose= dis.readShort();
		actor.level= dis.readShort();
		actor.exp= dis.readInt();
		actor.nextExp= dis.readInt();
		actor.hp= dis.readInt();
		actor.maxHp= dis.readInt();
		actor.mp= dis.readInt();
		actor.maxMp= dis.readInt();
		actor.attack= dis.readShort();
		actor.defense= dis.readShort();
		actor.luck= dis.readShort();
		actor.speed= dis.readShort();
		actor.hitRate= dis.readShort();
		actor.dodgeRate= dis.readShort();
		actor.equipHp= dis.readShort();
		actor.roleAnimPath= dis.readUTF();
		actor.battleAnimPath= dis.readUTF();
		actor.iconPath= dis.readUTF();
		actor.equipped= dis.readBoolean();
		// addActor appends the member and applies the member defaults.
		addActor(actor);
	}

	private void readSavedRole(DataInputStream dis) throws IOException {
		// Built without role.bin, so fields not in the save stay at their defaults until the
		// member rejoins through addActor.
		Actor actor = new Actor();
		actor.id= dis.readShort();
		actor.posX= dis.readShort();
		actor.posY = dis.readShort();
		actor.direction= dis.readShort();
		actor.pose= dis.readShort();
		actor.level= dis.readShort();
		actor.exp= dis.readInt();
		actor.nextExp= dis.readInt();
		actor.hp= dis.readInt();
		actor.maxHp= dis.readInt();
		actor.mp= dis.readInt();
		actor.maxMp= dis.readInt();
		actor.attack= dis.readShort();
		actor.defense= dis.readShort();
		actor.luck= dis.readShort();
		actor.speed= dis.readShort();
		actor.hitRate= dis.readShort();
		actor.dodgeRate= dis.readShort();
		actor.equipHp= dis.readShort();
		actor.roleAnimPath= dis.readUTF();
		actor.battleAnimPath= dis.readUTF();
		actor.iconPath= dis.readUTF();
		actor.equipped= dis.readBoolean();
		savedRoles.addElement(actor);
	}

	private static int readItemId(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readItemCount(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readWeaponId(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static boolean readFlag(DataInputStream dis) throws IOException {
		return dis.readBoolean();
	}

	private static int readWeaponSlot(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readEquipId(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readEquipOwner(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readEquipSlot(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readMagicId(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readMagicCount(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	private static int readMagicInHandId(DataInputStream dis) throws IOException {
		return dis.readShort();
	}
	
	private static int readMissionId(DataInputStream dis) throws IOException {
		return dis.readShort();
	}

	/**
	 * Appends the member at the end of party, so the first one added becomes the sole leader with
	 * mode 0 and later ones follow with mode 3. Needs an id in 0 to 2 for the hand slots and a
	 * valid heroIndex.
	 */
	public final void addActor(Actor actor) {
		if(party == null) {
			party = new Actor[1];
		} else {
			// Grows the array by one and copies the old members over.
			Actor[] newParty = new Actor[party.length + 1];
			System.arraycopy(party, 0, newParty, 0, party.length);
			party = newParty;
		}
		// a member who left earlier rejoins with the saved state and gear
		for (int i = 0; i < savedRoles.size(); i++) {
			if (((Actor)savedRoles.elementAt(i)).id== actor.id) {
				actor = (Actor)savedRoles.elementAt(i);
				savedRoles.removeElementAt(i);
				// A hand the member emptied in the inventory gives nothing back.
				if (weaponsInHand[actor.id] != null) {
					// removeActor took the hand items out of the bags but left the hand slots
					// filled, so a rejoin puts one copy of each back in the bags.
					loadWeapon((weaponsInHand[actor.id]).id, true).equipped = true;
				}
				if (equipsInHand[actor.id] != null) {
					loadEquip((equipsInHand[actor.id]).id, true).owner =
							actor.id;
				}
				break;
			}
		}
		// Defaults below apply to whichever object was kept, the new one or the saved one.
		party[party.length - 1] = actor;
		
		party[party.length - 1].scene = scene;
		party[party.length - 1].animated = true;
		party[party.length - 1].visible = true;
		party[party.length - 1].enabled= true;
		party[party.length - 1].action= 0;
		party[party.length - 1].resourceDir = rolePath;
		party[party.length - 1].init();
		if(party.length > 1) {
			party[party.length - 1].mode = 3;
		} else {
			party[party.length - 1].mode = 0;
		}
		// The leader's trail is created on first use and refreshed after that, so updateParty has
		// rows to read.
		if(party[heroIndex].history== null) {
			party[heroIndex].initHistory();
		} else {
			party[heroIndex].updateHistory();
		}
		// Starting gear is given once: it is skipped during a reload and for members already
		// marked equipped, such as saved members or actors read from a save.
		if(!needsReload && !actor.equipped) {
			loadWeapon(actor.weaponId, true).equipped = true;
			loadEquip(actor.equipId, true).owner =
					actor.id;
			loadWeaponInHand(actor.id, actor.weaponId);
			loadEquipInHand(actor.id, actor.equipId);
			// Each new member gets its starting magic as its own copy with count 1.
			actor.magics.addElement(loadMagic(actor.magicId, 1, false));
			actor.equipped = true;
		}
		
		
		updateParty();
	}

	/**
	 * Stores the ceiling of followerGap / stepLength. For example, 20/6 gives 3 remainder 2, so 4.
	 * 20/5 gives exactly 4. Any step length above 20 gives 1. A step length of 0 throws
	 * ArithmeticException.
	 */
	public final void setStepsPerFollower(int stepLength) {
		byte quotient = (byte)(followerGap / stepLength);
		byte remainder = (byte)(followerGap % stepLength);
		byte steps = 0;
		if(remainder > 0) {
			steps = (byte)(quotient + 1);
		} else {
			steps = quotient;
		}
		stepsPerFollower = steps;
	}

	private void addSavedRole(Actor actor) {
		savedRoles.addElement(actor);
	}
	/**
	 * Takes the member with this id out of the party and the scene sprites and keeps them in
	 * savedRoles for a later rejoin. Their hand weapon and equip, looked up by id, are also taken
	 * out of the bags: one equipped entry of the weapon's id, as weapons have no owner, and
	 * nothing for an empty hand.
	 */
	public final void removeActor(int actorId) {
		boolean hasRemoved = false;
		for (int i = 0; i < party.length; i++) {
			if(party[i].id == actorId) {
				// Removes bag equips whose id matches the member's hand equip and whose owner is
				// this member.
				for (int j = 0; j < equipBag.size(); j++) {
					if(equipsInHand[party[i].id] != null && ((SaveRecord)equipBag.elementAt(j)).id == equipsInHand[party[i].id].id) {
						if(((SaveRecord)equipBag.elementAt(j)).owner ==party[i].id) {
							equipBag.removeElementAt( j );
						}
					}
				}
				// Only the first equipped bag weapon with the hand weapon's id is removed.
				for (int j = 0; j < weaponBag.size(); j++) {
					if(weaponsInHand[party[i].id] != null && weaponsInHand[party[i].id].id == ((ShopItem)weaponBag.elementAt(j)).id) {
						if(((ShopItem)weaponBag.elementAt(j)).equipped) {
							weaponBag.removeElementAt( j );
							break;
						}
					}
				}
				// Every sprite after the member moves down one slot, leaving the last slot as a
				// copy that the shrink below drops. Sprites [A, B, C] without B become [A, C, C],
				// then [A, C].
				int spriteCount = scene.sprites.length;
				for (int j = 0; j < spriteCount; j++) {
					if(scene.sprites[j] == party[i]) {
						hasRemoved = true;
					}
					if(hasRemoved && j < scene.sprites.length - 1) {
						scene.sprites[j] = scene.sprites[j + 1];
					}
				}
				// The member is kept in savedRoles before leaving the party, so stats, magic and
				// hand slots are all there for a rejoin.
				addSavedRole(party[i]);
				removeFromParty(party[i]);
				Actor[] newSprites = new Actor[scene.sprites.length - 1];
				System.arraycopy(scene.sprites, 0, newSprites, 0, scene.sprites.length - 1);
				scene.sprites = newSprites;
				return;
			}
		}
	}

	private void removeFromParty(Actor actor) {
		boolean hasRemoved = false;
		// Same shift-and-shrink as for the sprites: party [A, B, C] without B becomes [A, C].
		for (int i = 0; (party != null) && (i < party.length); i++) {
			if(party[i] == actor) {
				hasRemoved = true;
			}
			if(hasRemoved && i < party.length - 1) {
				party[i] = party[i + 1];
			}
		}
		Actor[] newParty = new Actor[party.length - 1];
		System.arraycopy(party, 0, newParty, 0, party.length - 1);
		party = newParty;
		// The leader's trail is refreshed once the array has shrunk.
		party[heroIndex].updateHistory();
	}

	/**
	 * Places each follower on the leader's trail. The k-th follower, counting from 0 and skipping
	 * the leader, takes row (k+1)*stepsPerFollower. For example, with stepsPerFollower 4 the
	 * followers take rows 4 and 8. Each row holds x, y and direction.
	 */
	public final void updateParty() {
		int followerIndex = 0;
		// The trail must have at least (followers × stepsPerFollower) + 1 rows, or the lookups
		// below go past its end.
		int[][] history = party[heroIndex].history;

		// followers take positions further back along the leader's trail
		for (int i = 0; (party != null) && (i < party.length); i++) {
			if (i != heroIndex) {
				party[i].posX= history[(followerIndex + 1)
						* stepsPerFollower][0];
				party[i].posY = history[(followerIndex + 1)
						* stepsPerFollower][1];
				party[i].direction= history[(followerIndex + 1)
						* stepsPerFollower][2];
				followerIndex++;
			}
		}
	}

	/**
	 * The total is the flat restore plus the part that depends on the source actor, both from
	 * CombatFormulas.
	 */
	public static int calcMpRestore( ItemInfo item, Actor source ) {
		int a = CombatFormulas.getMpRestore( item );
		int b = CombatFormulas.getPercentMpRestore( item, source );
		return a + b;
	}
	
	public static int calcHpRestore(  ItemInfo item, Actor source ) {
		return CombatFormulas.getHpRestore( item ) + CombatFormulas.getPercentHpRestore( item, source );
	}

	/**
	 * Item id 10 adds a flat 20. Id 12 adds the actor's own attack, which doubles it. Any other id
	 * adds nothing.
	 */
	public static int calcAttackBonus( ItemInfo item, Actor source ) {
		if (item.id == 10)
			return 20;
		else if (item.id == 12)
			return source.attack;
		else
			return 0;
	}
	
	/**
	 * Only item id 11 gives a bonus, a flat 20.
	 */
	public static int calcDefenseBonus( ItemInfo item ) {
		if (item.id == 11)
			return 20;
		else
			return 0;
	}



	/**
	 * The loop amounts to a lookup in the hand slot of the actor's id. Base attack 30 with a
	 * weapon of attack 15 gives 45. An id outside 0 to 2, or an empty hand, adds nothing.
	 */
	public final int getAttack(Actor actor) {
		int weaponBuff = 0;
		GameData data = GameData.getInstance();
		for (int i = 0; i < data.weaponsInHand.length; i++) {
			if (weaponsInHand[i] != null && actor.id== i) {
				weaponBuff =data.weaponsInHand[i].attack;
			}
		}
		return actor.attack + weaponBuff;
	}

	/**
	 * Adds the defense bonus of the equip in the hand slot of this actor id (column 1 of the equip).
	 */
	public final int getDefense(Actor actor) {
		int defenseBuff = 0;
		GameData data = GameData.getInstance();
		// Base defense 10 with an equip bonus of 6 returns 16.
		for (int i = 0; i < data.equipsInHand.length; i++) {
			if (equipsInHand[i] != null && actor.id== i) {
				defenseBuff = data.equipsInHand[i].defenseBonus;
			}
		}
		return actor.defense + defenseBuff;
	}

	/**
	 * Same lookup as getAttack, but adds the weapon's speed.
	 */
	public final int getSpeed(Actor actor) {
		int weaponBuff = 0;
		GameData data = GameData.getInstance();
		for (int i = 0; i < data.weaponsInHand.length; i++) {
			if (weaponsInHand[i] != null && actor.id== i) {
				weaponBuff = data.weaponsInHand[i].speed;
			}
		}
		return actor.speed + weaponBuff;
	}

	public static void drawFrame(Graphics g, Image corner, Image bottomCorner,
			Image edge, boolean lineBorder,
			int x, int y, int width, int height, int paddingTop,
			int paddingLeft, int paddingBottom, int backgroundColor,
			int lineColor) {
		// Drawing is clipped to the box. The fill is inset by paddingTop, paddingBottom and
		// paddingLeft, and paddingLeft is used on both sides.
		g.setClip(x, y, width, height);

		g.setColor(backgroundColor);
		g.fillRect(x + paddingLeft, y + paddingTop, width - paddingLeft * 2,
				height - paddingTop - paddingBottom);
		
		ImageUtil.drawImage(g, corner, x, y, Graphics.LEFT | Graphics.TOP);
		ImageUtil.drawRegion(g, corner, 0, 0, corner.getWidth(),
				corner.getHeight(), 2, x + width, y, Graphics.RIGHT | Graphics.TOP);

		// Counts come from half the width and the full height in steps of 4 pixels. With width
		// 200, height 100 and a 16-pixel corner: (100 - 16) >> 2 + 1 = 22 top and bottom tiles per
		// side, and (100 - 16) >> 2 = 21 side tiles.
		int offsetXTop = (width >> 1) - corner.getWidth();
		int barCount = (offsetXTop >> 2) + 1;
		int offsetYLeft = height - corner.getHeight();
		int barCountLeft = offsetYLeft >> 2;
		if (!lineBorder) {
			// Each pass lays one tile from each end of the top and bottom edges, working toward
			// the middle.
			for (int i = 0; i < barCount; i++) {
				ImageUtil.drawImage(g, edge, x + corner.getWidth() + i
						* edge.getWidth(), y + paddingTop,
						Graphics.LEFT | Graphics.TOP);

				g.drawRegion(edge, 0, 0, edge.getWidth(), edge.getHeight(),
						0, x + width
								- corner.getWidth() - i
								* edge.getWidth(), y + paddingTop,
						Graphics.RIGHT | Graphics.TOP);

				ImageUtil.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
						.getHeight(), 3, x
						+ corner.getWidth() + i * edge.getWidth(), y
						+ height - paddingBottom, Graphics.LEFT | Graphics.TOP);

				ImageUtil.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
						.getHeight(), 3, x + width
						- corner.getWidth() - i * edge.getWidth(), y
						+ height - paddingBottom, Graphics.RIGHT | Graphics.TOP);
			}

			// Side tiles are stacked by the edge image's width, not its height.
			for (int i = 0; i < barCountLeft; i++) {
				ImageUtil.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
						.getHeight(), 6, x + paddingLeft,
						y + corner.getHeight() + i * edge.getWidth(),
						Graphics.LEFT | Graphics.TOP);

				ImageUtil.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
						.getHeight(), 5, x + width
						- paddingLeft, y + corner.getHeight() + i
						* edge.getWidth(), Graphics.RIGHT | Graphics.TOP);
			}

			// The bottom corners sit just below the last side tile.
			ImageUtil.drawRegion(g, corner, 0, 0, corner.getWidth(),
					corner.getHeight(), 1,
					x, y + corner.getHeight() + barCountLeft
							* edge.getWidth(), Graphics.BOTTOM | Graphics.LEFT);

			ImageUtil.drawRegion(g, corner, 0, 0, corner.getWidth(),
					corner.getHeight(),
					3, x + width, y
							+ corner.getHeight() + barCountLeft
							* edge.getWidth(), Graphics.BOTTOM
							| Graphics.RIGHT);
		} else {
			// In this mode the edges are plain lines in lineColor, and the bottom corners come
			// from bottomCorner.
			g.setColor(lineColor);
			g.drawLine(x + corner.getWidth(), y + paddingTop, x + width
					- corner.getWidth(), y + paddingTop);
			
			g.drawLine(x + corner.getWidth(), y - paddingBottom + height
					- 1, x + width - corner.getWidth(), y - paddingBottom
					+ height - 1);
			
			g.drawLine(x + paddingLeft, y + corner.getHeight(), x
					+ paddingLeft, y + height - corner.getHeight());
			
			g.drawLine(x - paddingLeft + width - 1, y + corner.getHeight(),
					x - paddingLeft + width - 1, y + height
							- corner.getHeight());
			
			ImageUtil.drawRegion(g, bottomCorner, 0, 0, corner.getWidth(), bottomCorner
					.getHeight(), 1, x, y + height,
					Graphics.LEFT | Graphics.BOTTOM);
			
			ImageUtil.drawRegion(g, bottomCorner, 0, 0, corner.getWidth(), bottomCorner
					.getHeight(), 3, x + width, y
					+ height, Graphics.RIGHT | Graphics.BOTTOM);
		}
		// The clip is reset to the full 240 by 320 area, whatever it was before the call.
		g.setClip(0, 0, 240, 320);
	}
	/**
	 * Images are cached by path. A failed load returns null and is not cached (a Hashtable holds
	 * no null), so a later call tries again.
	 */
	public final Image loadImage(String path) {
		if (imageCache == null) {
			imageCache = new Hashtable();
		}

		Image img = null;
		if (imageCache.containsKey(path)) {
			img = (Image) imageCache.get(path);
		} else {
			try {
				img = ImageUtil.loadImage(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (img != null) {
				imageCache.put(path, img);
			}
		}
		return img;
	}

	/**
	 * Draws a box with padding 1 on top, 2 on the sides and 8 at the bottom, and centers the text
	 * on x 120, the middle of a 240-pixel screen. With messageOnly set, only the message is shown,
	 * without choices.
	 */
	public static void drawConfirmDialog(Graphics g, String text,
			int x, int y, int width, int height, int choice, boolean messageOnly, Image corner,
			Image edge, Image arrow) {
		GameData.getInstance();
		// Padding and colors are fixed here; only the position and size come from the caller.
		GameData.drawFrame(g, corner, corner, edge, false,x, y,
				width, height, 1, 2, 8, 0xc4f69, 0x868b);

		if (messageOnly) {
			ImageUtil.drawOutlinedText(g, text,
					120, y + 15 + Config.textOffsetY,
					0xff0000, 0xffffff,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			ImageUtil.drawOutlinedText(g, text,
					120, y + 15 + Config.textOffsetY,
					0xffffff, 0x00, Graphics.HCENTER | Graphics.TOP);

			g.drawString("是", 100, y + 45
					+ Config.textOffsetY, Graphics.RIGHT | Graphics.TOP);
			g.drawString("否", 140, y + 45
					+ Config.textOffsetY, Graphics.LEFT | Graphics.TOP);

			// Choice 0 puts the cursor on the left option and choice 1 on the right one. Any other
			// value shows no cursor.
			if (choice == 0) {
				// The arrow sits left of the left option: x = 100 minus that text's width minus
				// 20, so a 12-pixel text puts it at 68. The chosen option is then redrawn in
				// outlined text.
				ImageUtil.drawRegion(g, arrow, 0, 0, arrow.getWidth(), arrow
						.getHeight(), 2,
						100 - ImageUtil.font.stringWidth("是")
								- 20, y + 45,
						Graphics.LEFT | Graphics.TOP);
				ImageUtil.drawOutlinedText(g, "是", 100, y + 45
						+ Config.textOffsetY, 0xffff, 0xffffff, Graphics.RIGHT
						| Graphics.TOP);
			} else if (choice == 1) {

				// For the right option the arrow sits at x 120, between the two options.
				ImageUtil.drawRegion(g, arrow, 0, 0, arrow.getWidth(), arrow
						.getHeight(), 2,
						120, y + 45, Graphics.LEFT
								| Graphics.TOP);
				ImageUtil.drawOutlinedText(g, "否", 140, y + 45
						+ Config.textOffsetY, 0xffff, 0xffffff, Graphics.LEFT
						| Graphics.TOP);
			}
		}
	}
}
