/*
 * Holds the single game session's state and moves it between the binary data tables, the map scene
 * and the record store. enterMap loads a stage, fills the shared eventRects and actors vectors
 * from the stage's event file and hands them to the scene. Role, weapon, equip, magic, item,
 * mission, shop and enemy records are read from /data tables by id. The party array grows through
 * addActor and shrinks through removeActor, and updateParty places followers on the leader's
 * trail. saveGame and loadGame write and read one slot record in a fixed order that the write and
 * read helpers keep in step, while settings and slot summaries go to separate stores. The static
 * drawing helpers draw framed panels and a two-choice dialog.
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

public final class GameState {
	/**
	 * Created lazily by getInstance and set back to null by reset, so the next getInstance call
	 * after a reset builds fresh fields.
	 */
	private static GameState instance;
	public static String rolePath = "/role/";
	public static String roleDir = "/role/";
	public InputState core = InputState.getInstance();
	public ScriptRunner vars = ScriptRunner.getInstance();
	/**
	 * These are static, so they outlive the instance and are shared with any new one; reset and
	 * clearScene empty them.
	 */
	public static Vector eventRects = new Vector(20);
	public static Vector actors = new Vector(20);
	public Actor hero;
	/**
	 * Members in join order, with the leader at party[heroIndex]. addActor and removeFromParty
	 * replace the array with a copy one longer or one shorter, never resizing in place.
	 */
	public static Actor[] party;
	public Enemy[] enemies;
	public boolean battleFlag;
	public int heroIndex;
	/**
	 * setStepsPerFollower divides followerGap into segments. stepsPerFollower stays 0 until it is
	 * called, which puts every follower on trail entry 0.
	 */
	public byte followerGap = 20;
	public byte stepsPerFollower = 0;
	public ShopScreen scene;
	public RecordStore2 recordStore;
	/**
	 * When true, enterMap drops the current scene and rebuilds it at savedSceneId. While it stays
	 * true, addActor grants no starting gear.
	 */
	public boolean needsReload;
	public String smsStoreName = "smsinfo";
	public String smsRecordName = "sms_record";
	public String rmsInfoStore = "rmsinfo";
	public String contentRecord = "content_record";
	public String saveStore = "legame";
	public String varsRecord = "vars_record";
	public String mapName;
	public int mapFlag;
	public String mapBgm;
	public boolean inBattle;
	public boolean isPaused;
	public int selectedIndex = -1;
	public boolean battleWon;
	public boolean noEscape;
	public boolean npcFollowingPath;
	public boolean npcMovingToTarget;
	public boolean heroFollowingPath;
	public boolean heroMovingToTarget;
	public boolean heroPushing;
	public boolean isCleared;
	public boolean freeRoam;
	public int gold = 500;
	public boolean pauseMenuOpen;
	public boolean bossDefeated;
	public boolean tutorialDone;
	public boolean slotInfoLoaded;
	public boolean hasTrophy;
	public boolean hasSave;
	public boolean fadeTextShowing;
	public boolean showEnding;
	public String lastMapName;
	public int sceneState;
	public boolean shopOpen;
	public boolean unlockedA;
	public boolean unlockedB;
	public boolean unlockedC;
	public boolean unlockedX;
	/**
	 * Slot i belongs to the role whose id (counter) is i. writeWeaponInHand and writeEquipInHand
	 * save an empty slot as -1.
	 */
	public Gear[] weaponsInHand = new Gear[3];
	public ItemRecord[] equipsInHand = new ItemRecord[3];
	public Vector weaponBag = new Vector(10);
	public Vector equipBag = new Vector(10);
	public Vector magicBag = new Vector(10);
	public Vector missionList = new Vector(10);
	/**
	 * Index of the record loadText reads next. It runs 0 to 7 and wraps back to 0.
	 */
	public int textIndex = 0;
	public Vector items = new Vector(10);
	public String shopName;
	public Gear[] shopWeapons;
	public ItemData[] shopItems;
	public ItemRecord[] shopEquips;
	/**
	 * Per-slot summaries for the three save slots, indexed by slot. A flag of 1 marks a used slot,
	 * and only used slots carry a name, level and time in the rmsinfo record.
	 */
	public byte[] rmsFlags = {0, 0, 0};
	public String[] rmsNames = {null, null, null};
	public short[] rmsLevels = {1, 1, 1};
	public short[] rmsYears = {1, 1, 1};
	public byte[] rmsMonths = {1, 1, 1};
	public byte[] rmsDays = {1, 1, 1};
	public byte[] rmsHours = {1, 1, 1};
	public byte[] rmsMinutes = {1, 1, 1};
	public byte[] rmsSeconds = {1, 1, 1};
	public int savedSceneId;
	/**
	 * Roles that left the party, kept with their stats and magic lists (in waypoints) so that
	 * addActor can restore them. saveGame and loadGame store them with the slot.
	 */
	public Vector savedRoles = new Vector();
	/**
	 * Image per path, created on the first loadImage call and filled by it.
	 */
	public Hashtable imageCache;

	/**
	 * Synchronized, so two threads racing on the first call still get one instance.
	 */
	public static final synchronized GameState getInstance(){
		if(instance == null){
			instance = new GameState();
		}
		return instance;
	}

	/**
	 * Enters the current map. After a load (needsReload) the old map is discarded and the saved
	 * start map id is used. On the very first entry the lead role, starting items and start
	 * position are loaded. Events are read again only while eventRects is empty.
	 */
	public final void enterMap() {	
		if(needsReload){
			if(scene != null){
				clearScene();
				scene = null;
			}
			// These are cleared even when no scene existed, so the empty-vector test below reloads
			// events for the new stage instead of keeping the old map's.
			eventRects.removeAllElements();
			actors.removeAllElements();
			if(scene == null){
				scene = new ShopScreen();
				scene.stageId = savedSceneId;
			}
			needsReload = false;
		}else{
			if(scene == null){
				scene = new ShopScreen();
				// The lead role must exist before initStartMap, which writes its position and
				// heading.
				loadInitialRole();
				loadItems();
				initStartMap();
			}
		}
		// By this point scene.stageId is set: from savedSceneId after a load, from the start table
		// on a new game, or kept from the current scene.
		loadMap(scene.stageId);
		if(eventRects.isEmpty()){
			loadEvents();
		}
		// After a won battle the scene keeps its sprites and only refreshes. Otherwise the actors
		// vector is handed over.
		if(!battleWon){
			if(actors != null){
				scene.setSprites(actors);
			}
		}else{
			scene.refresh();
		}
		if(eventRects != null){
			scene.setTileUnits(eventRects);
		}
		// While pauseMenuOpen is set, the trail is not restarted and followers are not
		// repositioned.
		if(!pauseMenuOpen){
			party[heroIndex].saveTrail();
			updateParty();
		}
		core.needsRefresh = true;
		System.gc();
	}

	/**
	 * Reads the stage row: column 0 is the name, column 1 the map data file, column 2 the music,
	 * column 3 a flag.
	 */
	private void loadMap(int stageId) {
		BinFile file = new BinFile("/data/map.bin");
		TextTable record = file.getRecord(stageId);
		mapName = record.getString(0);
		mapBgm = record.getString(2);
		mapFlag = record.getInt(3);
		String mapDataFile;
		int suffixPos;
		// A name containing "xml" is cut there and given "map": "town.xml" has "xml" at 5, keeps
		// "town." and becomes "town.map".
		if((suffixPos = (mapDataFile = record.getString(1)).indexOf("xml")) != -1){
			String baseName = mapDataFile.substring(0, suffixPos);
			mapDataFile = baseName+"map";
		}
		// On failure the trace is printed and scene keeps its previous tileMap and stageId,
		// although mapName, mapBgm and mapFlag are already replaced.
		try {
			scene.tileMap = new TileMapView("/map/"+mapDataFile, "/map/", false);
			scene.stageId = stageId;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Reads row 0 only: column 0 is the stage, and columns 3, 4 and 5 are the hero's start x, y
	 * and heading. The hero gets kind 0 as the controlled role.
	 */
	private void initStartMap() {
		BinFile file = new BinFile("/data/startmap.bin");
		TextTable record = file.getRecord(0);
		int stageId = record.getInt(0);
		scene.stageId = stageId;
		int startX = record.getInt(3);
		int startY = record.getInt(4);
		int startHeading = record.getInt(5);
		hero.posX = startX;
		hero.posY = startY;
		hero.heading = startHeading;
		hero.active = true;
		hero.visible = true;
		hero.moving = 0;
		hero.kind = 0;
		hero.imagePath = rolePath;
	}

	/**
	 * Builds the stage's event objects from file "/event/m" plus the stage id, appending to
	 * eventRects and actors. enterMap calls it only when eventRects is empty.
	 */
	private void loadEvents() {
		BinFile file = new BinFile("/event/m"+scene.stageId);
		file.load();
		int recordCount = file.recordCount;
		for(int i = 0;i < recordCount;i++){
			TextTable record = file.getRecord(i);
			int posX = record.getInt(1);
			int posY = record.getInt(2);
			int width = record.getInt(3);
			int height = record.getInt(4);
			String spriteName = record.getString(5);
			// Column 8 is a script-variable index, or -1 for no condition. Columns 9 and 10 give a
			// comparison op and the value it is tested against.
			int varIndex = record.getInt(8); 
			int op = record.getInt(9);
			int value = record.getInt(10);
			// Records without a sprite name become plain trigger areas in eventRects; all others
			// become actors in sprites. The record index i is kept in the Rect.
			if(spriteName == null || spriteName.length() == 0){
				Rect eventUnit = new Rect(posX, posY, width, height, i);
				eventUnit.enabled = true;
				eventUnit.kind = (byte) record.getInt(7);
				// Each op names when the area stays enabled: 1 needs variable == value, 2 !=, 3 <,
				// 4 <=, 5 >, 6 >=. With op 3, value 5 and the variable at 7, the test 7 >= 5
				// disables the area. Any other op leaves it enabled.
				if(varIndex != -1){
					switch(op){
					case 1: if(vars.variables[varIndex] != value){eventUnit.enabled = false;}
						break;
					case 2: if(vars.variables[varIndex] == value){eventUnit.enabled = false;}
						break;
					case 3: if(vars.variables[varIndex] >= value){eventUnit.enabled = false;}
						break;
					case 4: if(vars.variables[varIndex] > value){eventUnit.enabled = false;}
						break;
					case 5: if(vars.variables[varIndex] <= value){eventUnit.enabled = false;}
						break;
					case 6: if(vars.variables[varIndex] < value){eventUnit.enabled = false;}
						break;
					}
				}
				eventRects.addElement(eventUnit);
			}else{
				Actor actor = new Actor();
				String spriteDataFile = spriteName;
				int suffixPos;
				// An "xml" sprite becomes an animation file ("bat.xml" to "bat.ani"). A "png"
				// sprite becomes an image file ("bat.png" to "bat.ps") and turns the animator off.
				if((suffixPos = spriteDataFile.indexOf("xml")) != -1){
					String baseName = spriteDataFile.substring(0, suffixPos);
					spriteDataFile = baseName+"ani";
					actor.usesAnimator = true;
				}
				if((suffixPos = spriteDataFile.indexOf("png")) != -1){
					String baseName = spriteDataFile.substring(0, suffixPos);
					spriteDataFile = baseName+"ps";
					actor.usesAnimator = false;
					actor.useImageFile = true;
				}
				actor.posX = posX;
				actor.posY = posY;
				// The box is anchored at the actor's feet, centred on x. With width 32 and height
				// 48 it spans (-16, -48) to (16, 0).
				actor.hitBox = new Rect(-width >> 1, -height, width, height, i);
				actor.moving = 0;
				actor.kind = 1;
				actor.visible = true;
				actor.active = true;
				actor.mode = (byte) record.getInt(7);
				actor.behavior = record.getInt(6);
				// Behaviors 3 and 4 get square boxes centred on the actor, 128 and 64 pixels wide.
				if(actor.behavior == 3){
					actor.attackBox = new Rect(-64, -64, 128, 128);
				}
				if(actor.behavior == 4){
					actor.attackBox = new Rect(-32, -32, 64, 64);
				}
				// An animated actor keeps the animation file path and uses rolePath as its image
				// folder. An image actor points straight at its file.
				if(actor.usesAnimator){
					actor.animationName = rolePath+spriteDataFile;
					actor.imagePath = rolePath;
				}else{
					actor.imagePath = rolePath+spriteDataFile;
				}
				// These are the same conditions as for areas, but a failed test deactivates the
				// actor, which is still added to actors.
				if(varIndex != -1){
					switch(op){
					case 1: if(vars.variables[varIndex] != value){actor.active = false;}
						break;
					case 2: if(vars.variables[varIndex] == value){actor.active = false;}
						break;
					case 3: if(vars.variables[varIndex] >= value){actor.active = false;}
						break;
					case 4: if(vars.variables[varIndex] > value){actor.active = false;}
						break;
					case 5: if(vars.variables[varIndex] <= value){actor.active = false;}
						break;
					case 6: if(vars.variables[varIndex] < value){actor.active = false;}
						break;
					}
				}
				actors.addElement(actor);
			}
		}
	}

	/**
	 * Static, opening the role table on each call. The caller gets a new Actor that is not yet in
	 * the party.
	 */
	public static Actor loadRole(int roleId) {
		BinFile file = new BinFile("/data/role.bin");
		TextTable record = file.getRecord(roleId);
		Actor actor = new Actor();
		// counter holds the role id, which is also the index into weaponsInHand and equipsInHand, so
		// only ids 0 to 2 can carry gear.
		actor.counter = roleId;
		actor.spriteName = record.getString(0);
		actor.secondaryName = record.getString(1);
		actor.tag = record.getString(2);
		actor.animationName = record.getString(3);
		int suffixPos;
		// tag and animationName both have "xml" replaced by "ani" ("hero.xml" becomes "hero.ani")
		// and then take a directory prefix.
		if((suffixPos = actor.tag.indexOf("xml")) != -1){
			actor.tag = actor.tag.substring(0, suffixPos);
			actor.tag = actor.tag+"ani";
		}
		actor.tag = roleDir + actor.tag;
		if((suffixPos = actor.animationName.indexOf("xml")) != -1){
			actor.animationName = actor.animationName.substring(0, suffixPos);
			actor.animationName = actor.animationName+"ani";
		}
		actor.animationName = rolePath + actor.animationName;
		String headportrait;
		// The portrait only has "png" swapped for "ps". Unlike the other two names, it gets no
		// directory prefix.
		if((suffixPos = (headportrait = actor.secondaryName).indexOf("png")) != -1){
			String headassetName = headportrait.substring(0, suffixPos);
			headportrait = headassetName+"ps";
		}
		actor.secondaryName = headportrait;
		actor.health = record.getInt(4);
		actor.lives = record.getInt(5);
		actor.energy = record.getInt(6);
		actor.armor = record.getInt(7);
		actor.shield = record.getInt(8);
		actor.stamina = record.getInt(9);
		actor.power = record.getInt(10);
		actor.speedLimit = record.getInt(11);
		actor.range = record.getInt(12);
		actor.reload = record.getInt(14);
		actor.gold = record.getInt(15);
		actor.keys = record.getInt(16);
		// The role table's columns 18 and 19 land in lastX and lastY and hold the starting weapon
		// and equip ids. coins (column 23) holds the starting magic id. addActor reads them that
		// way on first join.
		actor.lastX = record.getInt(18);
		actor.lastY = record.getInt(19);
		actor.heading = record.getInt(20);
		actor.coins = record.getInt(23);
		return actor;
	}

	/**
	 * Called only from enterMap on a new game. The role with id 0 becomes hero and joins the party
	 * only if no party exists yet.
	 */
	private void loadInitialRole() {
		hero = loadRole(0);
		if(hero != null){
			hero.moving = 0;
			if(party == null){
				addActor(hero);
			}
		}
	}

	/**
	 * Fills the role's slot without touching weaponBag. addActor and loadGame add the bag entry
	 * separately when needed.
	 */
	private void loadWeaponInHand(int actorId, int weaponId) {
		BinFile file = new BinFile("/data/weapon.bin");
		Gear weapon = new Gear();
		weapon.loadFrom(file.getRecord(weaponId));
		weapon.id = weaponId;
		weaponsInHand[actorId] = weapon;
	}

	private void loadEquipInHand(int actorId, int equipId) {
		BinFile file = new BinFile("/data/equip.bin");
		ItemRecord equip = new ItemRecord();
		equip.load(file.getRecord(equipId));
		equip.id = equipId;
		equipsInHand[actorId] = equip;
		// Requires party to be set. The member whose id equals the slot takes its bombs value from
		// the equip's hpBonus.
		for(int i = 0;i < party.length;i++){
			if(party[i].counter == actorId){
				party[i].bombs = equipsInHand[actorId].hpBonus;
			}
		}
	}

	/**
	 * With add false the weapon is only returned, as loadShop does for its stock. With add true
	 * every call appends a new entry, even for an id already in the bag.
	 */
	public final Gear loadWeapon(int weaponId, boolean add){
		BinFile file = new BinFile("/data/weapon.bin");
		Gear weapon = new Gear();
		weapon.loadFrom(file.getRecord(weaponId));
		weapon.id = weaponId;
		if(add){
			weaponBag.addElement(weapon);
		}
		System.gc();
		return weapon;
	}
	
	/**
	 * Mirrors loadWeapon: add true appends to equipBag, and add false returns a detached record.
	 */
	public final ItemRecord loadEquip(int equipId, boolean add){
		BinFile file = new BinFile("/data/equip.bin");
		ItemRecord equip = new ItemRecord();
		equip.load(file.getRecord(equipId));
		equip.id = equipId;
		if(add){
			equipBag.addElement(equip);
		}
		System.gc();
		return equip;
	}
	
	public final ItemData2 loadMagic(int magicId, int count, boolean add){
		BinFile file = new BinFile("/data/Magic.bin");
		ItemData2 magic = new ItemData2();
		magic.id = magicId;
		magic.load(file.getRecord(magicId));
		boolean isNew = false;
		if(add){
		    // Magics stack by id: a known id only gains count, and the returned object is
		    // a new copy that is not in the list. With add false nothing is stored.
		    if(magicBag.size() > 0){
		    	for(int i = 0;i < magicBag.size();i++){
		    		if(((ItemData2)magicBag.elementAt(i)).id == magic.id){
			    		((ItemData2)magicBag.elementAt(i)).count+=count;
			    		break;
		    		}else{
			    		// isNew is set only when the last entry has been checked without a match.
			    		// With ids [3, 5] in the bag, adding 7 fails at i 0 and i 1, and i 1 is
			    		// the last entry, so 7 is appended.
			    		if(i == magicBag.size() - 1){
			    			isNew = true;
			    			break;
			    		}
			    	}
		    	}
		    	if(isNew){
		    		magic.count = count;
		    		magicBag.addElement(magic);
		    	}
		    }else{
		    	magic.count = count;
		    	magicBag.addElement(magic);
		    }
		}
		return magic;
	}
	
	/**
	 * Always appends, so loading an id twice gives two entries. removeMission removes every entry
	 * with that id.
	 */
	public final Mission loadMission(int missionId){
		BinFile file = new BinFile("/data/mission.bin");
		Mission mission = new Mission();
		mission.load(file.getRecord(missionId));
		mission.id = missionId;
		missionList.addElement(mission);
		System.gc();
		return mission;
	}
	
	/**
	 * Reads records 0 to 7 in turn: after record 7 the index is 8, and the next call resets it to
	 * 0.
	 */
	public final NameHolder loadText(){
		if(this.textIndex > 7){
			this.textIndex = 0;
		}
		BinFile file = new BinFile("/data/text.bin");
		NameHolder text = new NameHolder();
		text.load(file.getRecord(this.textIndex));
		this.textIndex++;
		return text;
	}
	
	public final void removeMission(int missionId){
		for(int i = 0;i < missionList.size();i++){
			if(missionId == ((Mission)missionList.elementAt(i)).id){
				// The i-- cancels the loop's increment, so the element that shifted into slot i is
				// also checked.
				missionList.removeElementAt(i--);
			}
		}
		System.gc();
	}
	
	public final ItemData loadItem(int itemId, int count, boolean add){
		BinFile file = new BinFile("/data/item.bin");
		ItemData item = new ItemData();
		item.id = itemId;
		boolean isNew = false;
		item.loadFrom(file.getRecord(itemId));
		// Items stack by id like magics, but the count lives in attack. Adding 2 of an id held
		// with attack 3 makes it 5, and the returned object is then a separate copy.
		if(add){
			if(items.size() > 0){
				for(int i = 0;i < items.size();i++){
					if(((ItemData)items.elementAt(i)).id == item.id){
			    		((ItemData)items.elementAt(i)).attack +=count;
			    		break;
		    		}else{
		    			if(i == items.size() - 1){
		    				isNew = true;
		    				break;
		    			}
		    		}
		    	}
		    	if(isNew){
		    		item.attack = count;
			    	items.addElement(item);
		    	}
			}else{
				item.attack = count;
		    	items.addElement(item);
			}
		}
		return item;
	}
	
	/**
	 * Runs only on a new game. It adds every item whose locked flag is set, each with the attack
	 * value read from its record.
	 */
	private void loadItems(){
		BinFile file = new BinFile("/data/item.bin");
		for(int i = 0;i < file.recordCount;i++){
			ItemData item = new ItemData();
			item.loadFrom(file.getRecord(i));
			item.id = i;
			if(item.locked){
				items.addElement(item);
			}
		}
	}
	
	/**
	 * Row columns: 0 is the name, 1 the weapon ids, 3 the item ids, 2 the equip ids. Shop entries
	 * are loaded with add false, so nothing enters the player's bags.
	 */
	public final void loadShop(int shopIndex){
		BinFile file = new BinFile("/data/shop.bin");
		TextTable record = file.getRecord(shopIndex);
		shopName = record.getString(0);
		int[] weaponIds;
		// An empty id list leaves that array as it was. clearShop nulls all four shop fields.
		if((weaponIds = record.getIntArray(1)).length > 0){
			shopWeapons = new Gear[weaponIds.length];
			for(int i = 0;i < weaponIds.length;i++){
				shopWeapons[i] = loadWeapon(weaponIds[i], false);
			}
		}
		int[] itemIds;
		if((itemIds = record.getIntArray(3)).length > 0){
			shopItems = new ItemData[itemIds.length];
			for(int i = 0;i < itemIds.length;i++){
				shopItems[i] = loadItem(itemIds[i], 0, false);
			}
		}
		int[] equipIds;
		if((equipIds = record.getIntArray(2)).length > 0){
			shopEquips = new ItemRecord[equipIds.length];
			for(int i = 0;i < equipIds.length;i++){
				shopEquips[i] = loadEquip(equipIds[i], false);
			}
		}
	}
	
	public final void clearShop(){
		shopName = null;
		shopWeapons = null;
		shopItems = null;
		shopEquips = null;
	}

	/**
	 * The id is set before loadFrom reads the template row.
	 */
	public static Enemy loadEnemy(int templateId) {
		BinFile file = new BinFile("/data/enemy.bin");
		Enemy enemy = new Enemy();
		enemy.id = templateId;
		enemy.loadFrom(file.getRecord(templateId));
		return enemy;
	}

	/**
	 * vars is reset together with the static vectors and party, which outlive the dropped
	 * instance. The next getInstance call then starts over with gold 500 and empty bags.
	 */
	public final void reset() {
		instance = null;
		scene = null;
		eventRects.removeAllElements();
		actors.removeAllElements();
		party = null;
		vars.resetVariables();
	}
	
	/**
	 * Unloads the map before releasing each sprite, so scene must be non-null.
	 */
	public final void clearScene(){
		scene.unload();
		int length = actors.size();
		for(int i = 0;i < length;i++){
			Actor sprite = (Actor) actors.elementAt(i);
			sprite.release();
		}
		actors.removeAllElements();
		eventRects.removeAllElements();
		System.gc();
	}

	public final void setMoveMode(byte moveMode) {
		this.core.menuStack.push(7);
		((Option)this.core.menuStack.peek()).value = moveMode;
	}

	private void createRmsInfo(byte slotIndex) {
		// slotIndex must be 0, 1 or 2, the length of every rms array.
		this.rmsFlags[slotIndex] = 1;
		// The slot label uses the first party member's name but the leader's health; these differ
		// when heroIndex is not 0.
		this.rmsNames[slotIndex] = party[0].spriteName;
		this.rmsLevels[slotIndex] = (short) party[this.heroIndex].health;
		// Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
		// MINUTE and SECOND, taken in a fixed GMT+8 zone. MONTH counts from 0, hence the +1 below,
		// so March is stored as 3.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		int year = cal.get(1);
		int month = cal.get(2);
		int day = cal.get(5);
		int hour = cal.get(11);
		int minute = cal.get(12);
		int second = cal.get(13);
		this.rmsYears[slotIndex] = (short) year;
		this.rmsMonths[slotIndex] = (byte) (month+1);
		this.rmsDays[slotIndex] = (byte) day;
		this.rmsHours[slotIndex] = (byte) hour;
		this.rmsMinutes[slotIndex] = (byte) minute;
		this.rmsSeconds[slotIndex] = (byte) second;
	}

	/**
	 * Stores only unlockedA and then unlockedC, and loadSettings reads them in that order. The
	 * store reference is dropped in finally whether or not the write worked.
	 */
	public final void saveSettings(){
		DataOutputStream dos = null;
		try{
			this.recordStore = new RecordStore2();
			this.recordStore.open(this.smsStoreName);
			dos = this.recordStore.openOutput(this.smsRecordName, false);
			dos.writeBoolean(this.unlockedA);
			dos.writeBoolean(this.unlockedC);
			this.recordStore.close(this.smsRecordName);
			return;
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}finally{
			try{
				if(dos != null){
					dos.close();
				}
			}catch(Exception ex2){
				ex2.printStackTrace();
			}
			this.recordStore = null;
		}
	}

	/**
	 * A missing record or a read error leaves both flags unchanged, after the trace is printed.
	 */
	public final void loadSettings(){
		DataInputStream dis = null;
		try{
			this.recordStore = new RecordStore2();
			this.recordStore.open(this.smsStoreName);
			dis = this.recordStore.openInput(this.smsRecordName);
			getInstance().unlockedA = dis.readBoolean();
			getInstance().unlockedC = dis.readBoolean();
			dis.close();
			return;
		}catch(Exception ex2){
			ex2.printStackTrace();
			return;
		}finally{
			try{
				if(dis != null){
					getInstance().needsReload = false;
					dis.close();
				}
			}catch(Exception ex3){
				ex3.printStackTrace();
			}
			this.recordStore = null;
		}
	}
	
	/**
	 * Refreshes one slot's summary, then rewrites all three slots. Each slot gets a flag byte,
	 * followed by its fields only when the flag is 1, which is how loadRmsInfo knows what to read.
	 */
	public final void saveRmsInfo(byte slotIndex){
		createRmsInfo(slotIndex);
		DataOutputStream dos = null;
		try{
			this.recordStore = new RecordStore2();
			this.recordStore.open(this.rmsInfoStore);
			dos = this.recordStore.openOutput(this.contentRecord, false);
			for(int i = 0;i < 3;i++){
				dos.writeByte(this.rmsFlags[i]);
				if(this.rmsFlags[i] == 1){
					dos.writeUTF(this.rmsNames[i]);
					dos.writeShort(this.rmsLevels[i]);
					dos.writeShort(this.rmsYears[i]);
					dos.writeByte(this.rmsMonths[i]);
					dos.writeByte(this.rmsDays[i]);
					dos.writeByte(this.rmsHours[i]);
					dos.writeByte(this.rmsMinutes[i]);
					dos.writeByte(this.rmsSeconds[i]);
				}
			}
			this.recordStore.close(this.contentRecord);
			return;
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}finally{
			try{
				if(dos != null){
					dos.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			this.recordStore = null;
		}
	}
	
	public final void loadRmsInfo(){
		DataInputStream dis = null;
		try{
			this.recordStore = new RecordStore2();
			this.recordStore.open(this.rmsInfoStore);
			dis = this.recordStore.openInput(this.contentRecord);
			// The flag is set once the record opens, before any slot is read, so it is true even
			// if a later read fails.
			this.slotInfoLoaded = true;
			for(int i = 0;i < 3;i++){
				this.rmsFlags[i] = dis.readByte();
				if(this.rmsFlags[i] == 1){
					this.rmsNames[i] = dis.readUTF();
					this.rmsLevels[i] = dis.readShort();
					this.rmsYears[i] = dis.readShort();
					this.rmsMonths[i] = dis.readByte();
					this.rmsDays[i] = dis.readByte();
					this.rmsHours[i] = dis.readByte();
					this.rmsMinutes[i] = dis.readByte();
					this.rmsSeconds[i] = dis.readByte();
				}
			}
			dis.close();
			return;
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}finally{
			try{
				if(dis != null){
					getInstance().needsReload = false;
					dis.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			this.recordStore = null;
		}
	}
	
	/**
	 * Writes one record per slot, named varsRecord plus the slot number, so slot 1 goes to
	 * "vars_record1". The field order below must match loadGame exactly.
	 */
	public final void saveGame(int slotIndex){
		DataOutputStream dos = null;
		try{
			this.recordStore = new RecordStore2();
			this.recordStore.open(this.saveStore);
			dos = this.recordStore.openOutput(this.varsRecord+slotIndex, false);
			// All 256 script variables are saved as shorts.
			for(int i = 0;i < 256;i++){
				dos.writeShort(this.vars.variables[i]);
			}
			// The current stage id is saved here; loadGame reads it into savedSceneId, which
			// enterMap uses when needsReload is set.
			dos.writeShort(scene.stageId);
			dos.writeShort(party.length);
			for(int i = 0;i < party.length;i++){
				writeActor(party[i], dos);
			}
			dos.writeInt(this.gold);
			dos.writeBoolean(this.isCleared);
			dos.writeShort(this.savedRoles.size());
			for(int i = 0;i < this.savedRoles.size();i++){
				writeActor((Actor) this.savedRoles.elementAt(i), dos);
			}
			// A boolean marks whether saved roles' magic lists follow. Each list is a count and
			// then magic ids.
			if(this.savedRoles.size() == 0){
				dos.writeBoolean(false);
			}else{
				dos.writeBoolean(true);				
				for(int n = 0;n < this.savedRoles.size();n++){
					dos.writeShort(((Actor) this.savedRoles.elementAt(n)).waypoints.size());
					for(int i = 0;i < ((Actor) this.savedRoles.elementAt(n)).waypoints.size();i++){
						writeMagicInHand((ItemData2) ((Actor) this.savedRoles.elementAt(n)).waypoints.elementAt(i), dos);
					}
				}
			}
			dos.writeShort(items.size());
			for(int i = 0;i < items.size();i++){
				writeItem((ItemData) items.elementAt(i), dos);
			}
			dos.writeShort(weaponBag.size());
			for(int i = 0;i < weaponBag.size();i++){
				writeWeapon((Gear) weaponBag.elementAt(i), dos);
			}
			dos.writeShort(weaponsInHand.length);
			for(int i = 0;i < weaponsInHand.length;i++){
				writeWeaponInHand(weaponsInHand[i], dos);
			}
			dos.writeShort(equipBag.size());
			for(int i = 0;i < equipBag.size();i++){
				writeEquip((ItemRecord) equipBag.elementAt(i), dos);
			}
			dos.writeShort(equipsInHand.length);
			for(int i = 0;i < equipsInHand.length;i++){
				writeEquipInHand(equipsInHand[i], dos);
			}
			dos.writeShort(magicBag.size());
			for(int i = 0;i < magicBag.size();i++){
				writeMagic((ItemData2) magicBag.elementAt(i), dos);
			}
			// The party's magic lists carry no list count. loadGame relies on party having been
			// rebuilt to the same length by then.
			for(int i = 0;i < party.length;i++){
				dos.writeShort(party[i].waypoints.size());
				for(int j = 0;j < party[i].waypoints.size();j++){
					writeMagicInHand((ItemData2) party[i].waypoints.elementAt(j), dos);
				}
			}
			dos.writeShort(missionList.size());
			for(int i = 0;i < missionList.size();i++){
				writeMission((Mission) missionList.elementAt(i), dos);
			}
			this.recordStore.close(this.varsRecord+slotIndex);
			return;
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}finally{
			try{
				if(dos != null){
					dos.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			this.recordStore = null;
		}
	}
	
	/**
	 * Positions, health and the short stats are stored as 16-bit values, so anything outside
	 * -32768..32767 does not survive a save. readActor and readSavedRole read the fields in
	 * this same order.
	 */
	private static void writeActor(Actor role, DataOutputStream dos) throws IOException{
		dos.writeShort(role.counter);
		dos.writeShort(role.posX);
		dos.writeShort(role.posY);
		dos.writeShort(role.heading);
		dos.writeShort(role.direction);
		dos.writeShort(role.health);
		dos.writeInt(role.lives);
		dos.writeInt(role.energy);
		dos.writeInt(role.armor);
		dos.writeInt(role.shield);
		dos.writeInt(role.stamina);
		dos.writeInt(role.power);
		dos.writeShort(role.speedLimit);
		dos.writeShort(role.range);
		dos.writeShort(role.xp);
		dos.writeShort(role.reload);
		dos.writeShort(role.gold);
		dos.writeShort(role.keys);
		dos.writeShort(role.bombs);
		dos.writeUTF(role.animationName);
		dos.writeUTF(role.tag);
		dos.writeUTF(role.secondaryName);
		dos.writeBoolean(role.paused);
	}
	
	/**
	 * The stack count is stored from attack, matching how loadItem keeps counts.
	 */
	private static void writeItem(ItemData item, DataOutputStream dos) throws IOException{
		dos.writeShort(item.id);
		dos.writeShort(item.attack);
	}
	
	private static void writeWeapon(Gear weapon, DataOutputStream dos) throws IOException{
		dos.writeShort(weapon.id);
		dos.writeBoolean(weapon.equipped);
	}
	
	private static void writeWeaponInHand(Gear weapon, DataOutputStream dos) throws IOException{
		if(weapon != null){
			dos.writeShort(weapon.id);
		}else{
			dos.writeShort(-1);
		}
	}
	
	private static void writeEquip(ItemRecord equip, DataOutputStream dos) throws IOException{
		dos.writeShort(equip.id);
		dos.writeShort(equip.owner);
	}
	
	private static void writeEquipInHand(ItemRecord equip, DataOutputStream dos) throws IOException{
		if(equip != null){
			dos.writeShort(equip.id);
		}else{
			dos.writeShort(-1);
		}
	}
	
	private static void writeMagic(ItemData2 magic, DataOutputStream dos) throws IOException{
		dos.writeShort(magic.id);
		dos.writeShort(magic.count);
	}
	
	/**
	 * Only the id is stored, and loadGame restores each such magic with count 1.
	 */
	private static void writeMagicInHand(ItemData2 magic, DataOutputStream dos) throws IOException{
		dos.writeShort(magic.id);
	}
	
	private static void writeMission(Mission mission, DataOutputStream dos) throws IOException{
		dos.writeShort(mission.id);
	}
	
	/**
	 * Reads the slot record in exactly the order saveGame wrote it, since a mismatch shifts every
	 * later field. Any exception stops reading and leaves the state partly restored.
	 */
	public final void loadGame(int slotIndex){
		DataInputStream dis = null;
		try{
			this.recordStore = new RecordStore2();
			this.recordStore.open(this.saveStore);
			dis = this.recordStore.openInput(this.varsRecord+slotIndex);
			for(int i = 0;i < 256;i++){
				this.vars.variables[i] = dis.readShort();
			}
			this.savedSceneId = dis.readShort();
			byte partySize = (byte) dis.readShort();
			// party is cleared so readActor can rebuild it through addActor in saved order;
			// role id 0 becomes hero again. savedRoles is cleared first too, so addActor swaps
			// no role that left this session in for the saved one.
			this.savedRoles.removeAllElements();
			party = null;
			for(int i = 0;i < partySize;i++){
				readActor(dis);
			}
			this.gold = dis.readInt();
			this.isCleared = dis.readBoolean();
			byte savedRoleCount = (byte) dis.readShort();
			for(int i = 0;i < savedRoleCount;i++){
				readSavedRole(dis);
			}
			boolean hasMagicLists = dis.readBoolean();
			// Each saved role's list is rebuilt from ids with count 1, and these magics are not
			// added to magicBag.
			if(hasMagicLists){
				for(int i = 0;i < this.savedRoles.size();i++){
					((Actor) this.savedRoles.elementAt(i)).waypoints.removeAllElements();
					int magicCount = dis.readShort();
					for(int j = 0;j < magicCount;j++){
						((Actor) this.savedRoles.elementAt(i)).waypoints.addElement(loadMagic(readMagicInHandId(dis), 1, false));
					}
				}
			}
			int itemCount = dis.readShort();
			items.removeAllElements();
			for(int i = 0;i < itemCount;i++){
				// Java evaluates arguments left to right, so the id is read before the count, as
				// writeItem wrote them.
				loadItem(readItemId(dis), readItemCount(dis), true);
			}
			int weaponCount = dis.readShort();
			weaponBag.removeAllElements();
			for(int i = 0;i < weaponCount;i++){
				// The weapon is loaded (which reads its id) before the right-hand readFlag runs,
				// matching writeWeapon's id-then-flag order. Equips below work the same way with
				// the owner.
				loadWeapon(readWeaponId(dis), true).equipped = readFlag(dis);
			}
			int weaponSlotCount = dis.readShort();
			for(int i = 0;i < weaponSlotCount;i++){
				int weaponId = readWeaponSlot(dis);
				// -1 marks an empty slot, as written by writeWeaponInHand and writeEquipInHand, and
				// empties it. The loop index is the slot, which is also the owning role's id.
				if(weaponId != -1){
					loadWeaponInHand(i, weaponId);
				}else{
					weaponsInHand[i] = null;
				}
			}
			int equipCount = dis.readShort();
			equipBag.removeAllElements();
			for(int i = 0;i < equipCount;i++){
				loadEquip(readEquipId(dis), true).owner = readEquipOwner(dis);
			}
			// The equip slots come after the party has been rebuilt, because loadEquipInHand walks
			// party to set bombs.
			int equipSlotCount = dis.readShort();
			for(int i = 0;i < equipSlotCount;i++){
				int equipId = readEquipSlot(dis);
				if(equipId != -1){
					loadEquipInHand(i, equipId);
				}else{
					equipsInHand[i] = null;
				}
			}
			int bagMagicCount = dis.readShort();
			magicBag.removeAllElements();
			for(int i = 0;i < bagMagicCount;i++){
				loadMagic(readMagicId(dis), readMagicCount(dis), true);
			}
			// Each member's list is replaced with magics of count 1, in saved order.
			for(int i = 0;i < party.length;i++){
				party[i].waypoints.removeAllElements();
				int magicCount = dis.readShort();
				for(int j = 0;j < magicCount;j++){
					party[i].waypoints.addElement(loadMagic(readMagicInHandId(dis), 1, false));
				}
			}
			int missionCount = dis.readShort();
			missionList.removeAllElements();
			for(int i = 0;i < missionCount;i++){
				// loadMission appends, which is why missionList was emptied first.
				loadMission(readMissionId(dis));
			}
			dis.close();
			return;
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}finally{
			try{
				if(dis != null){
					dis.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			this.recordStore = null;
		}
	}
	
	/**
	 * The role table supplies the fields the save lacks, such as lastX, lastY and coins. The saved
	 * values then overwrite the rest, and addActor appends the role to party. Id 0 also becomes
	 * hero.
	 */
	private void readActor(DataInputStream dis) throws IOException{
		int roleId = dis.readShort();
		Actor role = loadRole(roleId);
		if(roleId == 0){
			this.hero = role;
		}
		role.counter = roleId;
		role.posX = dis.readShort();
		role.posY = dis.readShort();
		role.heading = dis.readShort();
		role.direction = dis.readShort();
		role.health = dis.readShort();
		role.lives = dis.readInt();
		role.energy = dis.readInt();
		role.armor = dis.readInt();
		role.shield = dis.readInt();
		role.stamina = dis.readInt();
		role.power = dis.readInt();
		role.speedLimit = dis.readShort();
		role.range = dis.readShort();
		role.xp = dis.readShort();
		role.reload = dis.readShort();
		role.gold = dis.readShort();
		role.keys = dis.readShort();
		role.bombs = dis.readShort();
		role.animationName = dis.readUTF();
		role.tag = dis.readUTF();
		role.secondaryName = dis.readUTF();
		role.paused = dis.readBoolean();
		addActor(role);
	}
	
	/**
	 * Unlike readActor, this does not load the role table, so every field must come from the
	 * save itself.
	 */
	private void readSavedRole(DataInputStream dis) throws IOException{
		Actor role = new Actor();
		role.counter = dis.readShort();
		role.posX = dis.readShort();
		role.posY = dis.readShort();
		role.heading = dis.readShort();
		role.direction = dis.readShort();
		role.health = dis.readShort();
		role.lives = dis.readInt();
		role.energy = dis.readInt();
		role.armor = dis.readInt();
		role.shield = dis.readInt();
		role.stamina = dis.readInt();
		role.power = dis.readInt();
		role.speedLimit = dis.readShort();
		role.range = dis.readShort();
		role.xp = dis.readShort();
		role.reload = dis.readShort();
		role.gold = dis.readShort();
		role.keys = dis.readShort();
		role.bombs = dis.readShort();
		role.animationName = dis.readUTF();
		role.tag = dis.readUTF();
		role.secondaryName = dis.readUTF();
		role.paused = dis.readBoolean();
		this.savedRoles.addElement(role);
	}
	
	private static int readItemId(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readItemCount(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readWeaponId(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static boolean readFlag(DataInputStream dis) throws IOException{
		return dis.readBoolean();
	}
	
	private static int readWeaponSlot(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readEquipId(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readEquipOwner(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readEquipSlot(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readMagicId(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readMagicCount(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	private static int readMagicInHandId(DataInputStream dis) throws IOException{
		return dis.readShort();
	}

	private static int readMissionId(DataInputStream dis) throws IOException{
		return dis.readShort();
	}
	
	/**
	 * Each call grows party by one. The passed role may be replaced by its savedRoles copy before
	 * it is placed last.
	 */
	public final void addActor(Actor newRole) {
		if (party == null) {
			party = new Actor[1];
		} else {
			Actor[] dst = new Actor[party.length + 1];
			System.arraycopy(party, 0, dst, 0, party.length);
			party = dst;
		}
		// a role that left the party earlier comes back with its saved state and gear
		for(int i = 0;i < this.savedRoles.size();i++){
			if(((Actor)this.savedRoles.elementAt(i)).counter == newRole.counter){
				newRole = (Actor) this.savedRoles.elementAt(i);
				this.savedRoles.removeElementAt(i);
				// The returning role's slot weapon and equip are put back into the inventory as
				// owned by it; an emptied slot gives nothing back.
				if(weaponsInHand[newRole.counter] != null){
					loadWeapon(weaponsInHand[newRole.counter].id, true).equipped = true;
				}
				if(equipsInHand[newRole.counter] != null){
					loadEquip(equipsInHand[newRole.counter].id, true).owner = newRole.counter;
				}
				break;
			}
		}
		party[party.length - 1] = newRole;
		// level takes the current scene, which is null if a role joins before any scene exists.
		party[party.length - 1].level = scene;
		party[party.length - 1].usesAnimator = true;
		party[party.length - 1].active = true;
		party[party.length - 1].visible = true;
		party[party.length - 1].moving = 0;
		party[party.length - 1].imagePath = rolePath;
		party[party.length - 1].init();
		// The first member gets kind 0, and every later member gets kind 3.
		if(party.length > 1){
			party[party.length - 1].kind = 3;
		}else{
			party[party.length - 1].kind = 0;
		}
		// The leader's trail is created on the first join and rebuilt afterwards, so updateParty
		// below always finds one.
		if(party[heroIndex].trail == null){
			party[heroIndex].saveTrail();
		}else{
			party[heroIndex].rebuildTrail();
		}
		// Starting gear is granted only once. paused is set afterwards and is saved, so a role
		// restored by loadGame or kept in savedRoles does not receive it again. During a reload,
		// needsReload also suppresses the grant.
		if(!this.needsReload && !newRole.paused){
			loadWeapon(newRole.lastX, true).equipped = true;
			loadEquip(newRole.lastY, true).owner = newRole.counter;
			loadWeaponInHand(newRole.counter, newRole.lastX);
			loadEquipInHand(newRole.counter, newRole.lastY);
			newRole.waypoints.addElement(loadMagic(newRole.coins, 1, false));
			newRole.paused = true;
		}
		updateParty();
	}
	
	public final void setStepsPerFollower(int stepLength){
		// Ceiling division of followerGap by stepLength. 20 / 3 gives 6 remainder 2, so
		// stepsPerFollower becomes 7; 20 / 5 gives exactly 4. A stepLength of 0 throws
		// ArithmeticException.
		byte quotient = (byte) (this.followerGap / stepLength);
		byte remainder = (byte) (this.followerGap % stepLength);
		byte steps = 0;
		if(remainder > 0){
			steps = (byte) (quotient + 1);
		}else{
			steps = quotient;
		}
		this.stepsPerFollower = steps;
	}
	
	private void addSavedRole(Actor role){
		this.savedRoles.addElement(role);
	}
	
	/**
	 * actorId is compared with the role id (counter), not with the position in party. The role's
	 * slot weapon and equip are taken out of the inventory, and the role is removed from the map's
	 * sprite array and from party. It is then kept in savedRoles so addActor can restore it.
	 */
	public final void removeActor(int actorId){
		boolean found = false;
		for(int i = 0;i < party.length;i++){
			if(party[i].counter == actorId){
				for(int j = 0;j < equipBag.size();j++){
					if(this.equipsInHand[party[i].counter] != null && this.equipsInHand[party[i].counter].id == ((ItemRecord)equipBag.elementAt(j)).id){
						if(((ItemRecord)equipBag.elementAt(j)).owner == party[i].counter){
							equipBag.removeElementAt(j);
						}
					}
				}
				for(int j = 0;j < weaponBag.size();j++){
					if(this.weaponsInHand[party[i].counter] != null && this.weaponsInHand[party[i].counter].id == ((Gear)weaponBag.elementAt(j)).id){
						if(((Gear)weaponBag.elementAt(j)).equipped){
							// Weapons have no owner, so one equipped entry of the id is the role's.
							weaponBag.removeElementAt(j);
							break;
						}
					}
				}
				// Every sprite from the role onward takes the next one's place, then the last slot
				// is trimmed: sprites [a, R, b] become [a, b].
				int length = scene.sprites.length;
				for(int n = 0;n < length;n++){
					if(scene.sprites[n] == party[i]){
						found = true;
					}
					if(found){
						if(n < scene.sprites.length - 1){
							scene.sprites[n] = scene.sprites[n+1];
						}
					}
				}
				// The role is stored in savedRoles before it leaves party, so a later addActor
				// with the same id finds it.
				addSavedRole(party[i]);
				removeFromParty(party[i]);
				Actor[] newSprites = new Actor[scene.sprites.length - 1];
				System.arraycopy(scene.sprites, 0, newSprites, 0, scene.sprites.length - 1);
				scene.sprites = newSprites;
				return;
			}
		}
	}
	
	/**
	 * Shifts the members after the given one left by one, then copies into an array one shorter.
	 * The leader is looked up again by heroIndex in the shortened array and its trail rebuilt.
	 */
	private void removeFromParty(Actor sprite){
		boolean found = false;
		for(int i = 0;party != null && i < party.length;i++){
			if(party[i] == sprite){
				found = true;
			}
			if(found){
				if(i < party.length - 1){
					party[i] = party[i+1];
				}
			}
		}
		Actor[] newParty = new Actor[party.length - 1];
		System.arraycopy(party, 0, newParty, 0, party.length - 1);
		party = newParty;
		party[this.heroIndex].rebuildTrail();
	}

	public final void updateParty() {
		int followerIndex = 0;
		// Requires a non-null party whose leader already has a trail; addActor and enterMap create
		// the trail before calling this.
		int[][] trail = party[heroIndex].trail;
		for (int i = 0; party != null && i < party.length; i++) {
			if (i != heroIndex) {
				// Follower n (counting from 1, leader skipped) takes trail entry n *
				// stepsPerFollower. With 7 steps the first follower stands at entry 7 and the
				// second at 14, so the trail must be longer than followers * stepsPerFollower.
				party[i].posX = trail[(followerIndex + 1) * stepsPerFollower][0];
				party[i].posY = trail[(followerIndex + 1) * stepsPerFollower][1];
				party[i].heading = trail[(followerIndex + 1) * stepsPerFollower][2];
				followerIndex++;
			}
		}
	}

	/**
	 * Sum of the flat and the actor-dependent percentage restore, both computed by Formulas.
	 * calcHpRestore does the same for health.
	 */
	public static int calcMpRestore(ItemData item, Actor actor) {
		return Formulas.getMpRestore(item) + Formulas.getPercentMpRestore(item, actor);
	}

	public static int calcHpRestore(ItemData item, Actor actor) {
		return Formulas.getHpRestore(item) + Formulas.getPercentHpRestore(item, actor);
	}

	public static int calcAttackBonus(ItemData item,Actor actor) {
		// Item 10 gives a flat 20, item 12 gives the actor's speedLimit, and all others give 0.
		if (item.id == 10) {
			return 20;
		}
		if(item.id == 12){
			return actor.speedLimit;
		}
		return 0;
	}

	/**
	 * Only item 11 gives a bonus, a flat 20.
	 */
	public static int calcDefenseBonus(ItemData item) {
		if (item.id == 11) {
			return 20;
		}
		return 0;
	}
	
	/**
	 * Attack is speedLimit plus the attack of the weapon in the slot matching the role id:
	 * speedLimit 12 with a weapon of attack 5 gives 17. getDefense and getSpeed follow the
	 * same pattern, using range plus the equip's defenseBonus and reload plus the weapon's
	 * defense.
	 */
	public final int getAttack(Actor role){
		int bonus = 0;
		// A role id outside 0 to 2 matches no slot and gets no bonus.
		for(int i = 0;i < getInstance().weaponsInHand.length;i++){
			if(this.weaponsInHand[i] != null){
				if(role.counter == i){
					bonus = getInstance().weaponsInHand[i].attack;
				}
			}
		}
		return role.speedLimit+bonus;
	}
	
	public final int getDefense(Actor role){
		int bonus = 0;
		for(int i = 0;i < getInstance().equipsInHand.length;i++){
			if(this.equipsInHand[i] != null){
				if(role.counter == i){
					bonus = getInstance().equipsInHand[i].defenseBonus;
				}
			}
		}
		return role.range+bonus;
	}
	
	public final int getSpeed(Actor role){
		int bonus = 0;
		for(int i = 0;i < getInstance().weaponsInHand.length;i++){
			if(this.weaponsInHand[i] != null){
				if(role.counter == i){
					bonus = getInstance().weaponsInHand[i].defense;
				}
			}
		}
		return role.reload+bonus;
	}

	/**
	 * Draws a panel: a background fill, then either tiled image edges or plain lines with bottom
	 * corner images. Drawing is clipped to the panel, and the clip is reset at the end.
	 */
	public static void drawFrame(Graphics g, Image corner, Image bottomCorner, Image edge, boolean lineBorder,
            int x, int y, int width, int height, int paddingTop, int paddingLeft, int paddingBottom, int backgroundColor, int lineColor) {
        g.setClip(x, y, width, height);
        g.setColor(backgroundColor);
        // The fill is inset by paddingLeft on both sides: x 0, width 100 and paddingLeft 2 fill
        // from x 2 across 96 pixels.
        g.fillRect(x+paddingLeft, y+paddingTop, width-paddingLeft*2, height-paddingTop-paddingBottom);
        // one corner
        g.drawImage(corner, x, y, 20);
        // two corner
        Draw.drawRegion(g, corner, 0, 0, corner
                .getWidth(), corner.getHeight(), 2, x + width, y, 24);
        // Shift binds looser than minus, so this is ((width >> 1) - cornerWidth) >> 2: width 100
        // and an 8-pixel corner give (50 - 8) >> 2 = 10.
        int sideCount = (width >> 1) - corner.getWidth() >> 2;
        // The same precedence applies: (height - cornerHeight) >> 2, e.g. (60 - 8) >> 2 = 13 tiles
        // per side. Both counts divide by 4 whatever width edge has.
        int edgeCount = height - corner.getHeight() >> 2;
        if (!lineBorder) {
            int step;
            // Runs sideCount + 1 times, laying one tile from each end toward the middle on both
            // the top and bottom rows.
            for (step = 0; step < sideCount+1; step++) {
                g.drawImage(edge, x + corner.getWidth() + step * edge.getWidth(), y + paddingTop, 20);
                g.drawRegion(edge, 0, 0, edge.getWidth(), edge
                        .getHeight(), 0, x + width - corner.getWidth() - step * edge.getWidth(), y + paddingTop, 24);
                Draw.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
                        .getHeight(), 3, x + corner.getWidth() + step * edge.getWidth(), y + height - paddingBottom, 20);
                Draw.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
                        .getHeight(), 3, x + width - corner.getWidth() - step * edge.getWidth(), y + height - paddingBottom, 24);
            }

            // Side tiles start below the top corner and advance down by edge.getWidth() per tile.
            for (step = 0; step < edgeCount; step++) {
            	Draw.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
                        .getHeight(), 6, x+paddingLeft, y + corner.getHeight() + step * edge.getWidth(), 20);
            	Draw.drawRegion(g, edge, 0, 0, edge.getWidth(), edge
                        .getHeight(), 5, x + width-paddingLeft, y + corner.getHeight() + step * edge.getWidth(), 24);
            }

            // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the bottom corners' lower edge
            // just past the last side tile: an 8-pixel corner and 13 tiles 4 wide give y + 8 + 52.
            Draw.drawRegion(g, corner, 0, 0, corner
                    .getWidth(), corner.getHeight(), 1, x, y + corner.getHeight()
                    + edgeCount * edge.getWidth(), 36);
            Draw.drawRegion(g, corner, 0, 0, corner
                    .getWidth(), corner.getHeight(), 3, x + width, y + corner.getHeight()
                    + edgeCount * edge.getWidth(), 40);
        } else {
            // Line mode draws four lines inset by the paddings and stopping a corner's size short
            // of each end.
            g.setColor(lineColor);
            // top
            g.drawLine(x+corner.getWidth(), y+paddingTop, x+width-corner.getWidth(),
            		y+paddingTop);
            // down
            g.drawLine(x+corner.getWidth(), y-paddingBottom+height-1, x+width-corner.getWidth(), y-paddingBottom+height-1);
            // left
            g.drawLine(x+paddingLeft, y+corner.getHeight(), x+paddingLeft, y+height-corner.getHeight());
            // right
            g.drawLine(x-paddingLeft+width-1, y+corner.getHeight(), x-paddingLeft+width-1, y+height-corner.getHeight());
            // The region width is taken from corner, not bottomCorner, so both images are expected
            // to share that width.
            Draw.drawRegion(g, bottomCorner, 0, 0, corner
                    .getWidth(), bottomCorner.getHeight(), 1, x, y + height, 36);
            Draw.drawRegion(g, bottomCorner, 0, 0, corner
                    .getWidth(), bottomCorner.getHeight(), 3, x + width, y+ height, 40);
        }

        // The clip is reset to a fixed 176 by 208 rectangle at the origin.
        g.setClip(0, 0, 176, 208);
    }

	/**
	 * A failed load returns null and is not stored, so the same path is tried again on the next
	 * call.
	 */
	public final Image loadImage(String path){
		if (imageCache == null){
			imageCache = new Hashtable();
		}
		Image img = null;
		if(imageCache.containsKey(path)){
			img = (Image) imageCache.get(path);
		}else{
			try{
				img = Draw.loadImage(path);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// A Hashtable holds no null, so a failed load is not cached.
			if(img != null){
				imageCache.put(path, img);
			}
		}
		return img;
	}
	
	/**
	 * Only y follows the arguments for the text. The title is drawn at x 88, and the two labels
	 * sit at 68 and 108.
	 */
	public static void drawConfirmDialog(Graphics g, String title, int x, int y, int width, int height, int choice, boolean messageOnly, 
			Image corner, Image edge, Image arrow){
		getInstance();
        // The frame uses top, left and bottom paddings of 1, 2 and 8 with image edges.
        drawFrame(g, corner, corner, edge, false, x, y, width, height, 1, 2, 8, 806761, 34443);
        // A message-only dialog draws just the title, in its own colors, with no choices.
        if(messageOnly){
        	Draw.drawText(g, title, 88, y+15+Config.lineOffset, 16711680, 16777215, 17);
        }else{
        	Draw.drawText(g, title, 88, y+15+Config.lineOffset, 16777215, 0, 17);
        	// Graphics anchor 24 (TOP|RIGHT) makes the first label end at 68, and 20 (TOP|LEFT)
        	// makes the second start at 108, on either side of the title's centre at 88.
        	g.drawString("\u662f", 68, y+45+Config.lineOffset, 24);
        	g.drawString("\u5426", 108, y+45+Config.lineOffset, 20);
            // Index 0 highlights the first option and 1 the second; any other choice draws neither.
            if (choice == 0) {
                // The arrow for choice 0 sits 20 pixels further left than the first label's start,
                // and the label is redrawn in highlight colors.
                Draw.drawRegion(g, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 
                		2, 68-Draw.font.stringWidth("\u662f")-20, y+45, 20);
                Draw.drawText(g, "\u662f", 68, y+45+Config.lineOffset, 65535, 16777215, 24);
            } else if (choice == 1) {
            	// The arrow for choice 1 is drawn at 88, between the labels, before the second
            	// label is redrawn highlighted.
            	Draw.drawRegion(g, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 
                		2, 88, y+45, 20);
                Draw.drawText(g, "\u5426", 108, y+45+Config.lineOffset, 65535, 16777215, 20);
            }
        }
	}

}
