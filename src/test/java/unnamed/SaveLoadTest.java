package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.FieldEventsTest.scene;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save point (J17) of the start map, E12 at the top of the free column, and the pause menu's load (J16). */
public class SaveLoadTest {
	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/** J17: a slot is picked and saved, game and header; back offers instant save (SMS 4), which the stand-in refuses. */
	@Test
	public void savePointSavesSlotAndOffersInstantSave() throws Exception {
		GameData game = GameData.getInstance();
		RecordListMenu menu = openSavePoint();
		Phone.press(Phone.DOWN);
		assertEquals(1, menu.selected);
		Phone.press(Phone.FIRE);
		Phone.frames(8);
		game.rmsFlags[1] = 0;
		game.loadRmsInfo();
		assertEquals(1, game.rmsFlags[1]);
		assertEquals(GameData.party[0].name, game.rmsNames[1]);
		assertEquals(GameData.party[game.heroIndex].level, game.rmsLevels[1]);
		RecordStorage store = new RecordStorage();
		store.open(game.saveStore);
		assertEquals(1, store.openInput(game.sceneRecord + 1).readShort());
		assertEquals(GameData.party.length, store.openInput(game.actorRecord + 1).readShort());

		Phone.press(Phone.RSK);
		assertTrue(game.isTouched);
		assertTrue(ScreenText.now().shows("是否开启即时存档？"));
		Phone.press(Phone.LEFT); // yes
		Phone.press(Phone.FIRE);
		assertTrue(ScreenText.now().shows("SMS #4"));
		Phone.press(Phone.LSK);
		assertFalse(game.soundOn);
		assertFalse(game.isEnding);
		assertFalse(ScreenText.now().shows("SMS #4"));
		FieldEventsTest.waitForScriptEnd();
	}

	/** J16: away on another map, the pause menu's load brings back the game saved at the save point. */
	@Test
	public void pauseMenuLoadRestoresSavedGame() {
		GameData game = GameData.getInstance();
		String saved = saveChangedGame(game);

		NewGameTest.walk(scene, Phone.DOWN, 610); // the warp (E6) to the world map
		GameScene away = FieldEventsTest.waitForScene(0);
		game.gold += 999;
		game.loadItem(2, 1, true);
		game.missionList.removeAllElements();
		ScriptRunner.getInstance().variables[9] = 1;
		assertNotEquals(saved, describe());

		PauseMenuTest.openTab(4);
		Phone.press(Phone.FIRE); // load, the first entry while instant save is not bought
		Phone.press(Phone.FIRE); // slot 1
		GameScene loaded = waitForNewField(away);
		assertEquals(saved, describe());
		scene = loaded;
	}

	/** J16: a member saved in the party who has left since (E5) comes back from the load as saved, not as they left. */
	@Test
	public void loadRestoresSavedMemberWhoLeftSince() {
		GameData game = GameData.getInstance();
		String saved = saveChangedGame(game);

		GameData.party[1].level += 3; // a level gained since the save
		FieldEventsTest.goTo(368, 512); // E5: the member leaves
		FieldEventsTest.closeDialog();
		FieldEventsTest.waitForScriptEnd();
		assertEquals(1, GameData.party.length);

		GameScene away = scene;
		PauseMenuTest.openTab(4);
		Phone.press(Phone.FIRE); // load
		Phone.press(Phone.FIRE); // slot 1
		scene = waitForNewField(away);
		assertEquals(saved, describe());
	}

	/** What a save keeps: map, position, the map's actors shown, party, bags, hands, gold, missions and variables. */
	static String describe() {
		GameData game = GameData.getInstance();
		StringBuffer sb = new StringBuffer();
		Actor hero = game.scene.hero;
		sb.append("map ").append(game.scene.sceneId).append(" at ").append(hero.posX).append(',').append(hero.posY);
		sb.append(" facing ").append(hero.direction).append("\nshown");
		for (int i = 0; i < game.scene.sprites.length - GameData.party.length; i++) {
			if (game.scene.sprites[i].visible) {
				sb.append(' ').append(game.scene.sprites[i].bounds.id);
			}
		}
		sb.append("\nparty");
		for (int i = 0; i < GameData.party.length; i++) {
			Actor a = GameData.party[i];
			sb.append(" [").append(a.id).append(' ').append(a.name).append(" lv").append(a.level).append(" hp").append(a.exp).append('/')
					.append(a.nextExp).append(" mp").append(a.hp).append('/').append(a.maxHp).append(" exp").append(a.mp).append('/')
					.append(a.maxMp).append(" atk").append(a.attack).append(" def").append(a.defense).append(" spd").append(a.speed)
					.append(" magics");
			for (int j = 0; j < a.magics.size(); j++) {
				sb.append(' ').append(((ItemData) a.magics.elementAt(j)).id);
			}
			sb.append(']');
		}
		sb.append("\nitems");
		for (int i = 0; i < game.itemBag.size(); i++) {
			ItemInfo item = (ItemInfo) game.itemBag.elementAt(i);
			sb.append(' ').append(item.id).append('x').append(item.count);
		}
		sb.append("\nweapons");
		for (int i = 0; i < game.weaponBag.size(); i++) {
			ShopItem weapon = (ShopItem) game.weaponBag.elementAt(i);
			sb.append(' ').append(weapon.id).append(weapon.equipped ? "e" : "");
		}
		sb.append(" in hand");
		for (int i = 0; i < game.weaponsInHand.length; i++) {
			sb.append(' ').append(game.weaponsInHand[i] == null ? -1 : game.weaponsInHand[i].id);
		}
		sb.append("\nequips");
		for (int i = 0; i < game.equipBag.size(); i++) {
			SaveRecord equip = (SaveRecord) game.equipBag.elementAt(i);
			sb.append(' ').append(equip.id).append('@').append(equip.owner);
		}
		sb.append(" in hand");
		for (int i = 0; i < game.equipsInHand.length; i++) {
			sb.append(' ').append(game.equipsInHand[i] == null ? -1 : game.equipsInHand[i].id);
		}
		sb.append("\ntreasures");
		for (int i = 0; i < game.magicBag.size(); i++) {
			ItemData magic = (ItemData) game.magicBag.elementAt(i);
			sb.append(' ').append(magic.id).append('x').append(magic.count);
		}
		sb.append("\ngold ").append(game.gold).append("\nmissions");
		for (int i = 0; i < game.missionList.size(); i++) {
			sb.append(' ').append(((NameEntry) game.missionList.elementAt(i)).id);
		}
		sb.append("\nvariables");
		short[] vars = ScriptRunner.getInstance().variables;
		for (int i = 0; i < vars.length; i++) {
			if (vars[i] != 0) {
				sb.append(' ').append(i).append('=').append(vars[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * A companion joins (E4, down the free column and left); then, as scripts and the shop leave a
	 * game: gold, an item, a weapon, an equip, a treasure, a mission, a variable, a level.
	 */
	static void changeState(GameData game) {
		NewGameTest.walk(scene, Phone.DOWN, 512);
		NewGameTest.walk(scene, Phone.LEFT, 112);
		for (int i = 0; i < 20 && (GameData.party.length < 2 || scene.script.running); i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(2, GameData.party.length);
		NewGameTest.walk(scene, Phone.RIGHT, 240);
		game.gold = 4321;
		game.loadItem(3, 2, true);
		game.loadWeapon(1, true);
		game.loadEquip(2, true);
		game.loadMagic(2, 1, true);
		game.loadMission(0);
		ScriptRunner.getInstance().variables[9] = 7;
		GameData.party[0].level += 2;
		GameData.party[0].mp = 55;
	}

	/** Changes the game, saves it in slot 1 at the save point and leaves; returns what was saved. */
	static String saveChangedGame(GameData game) {
		changeState(game);
		openSavePoint();
		Phone.press(Phone.FIRE); // slot 1
		Phone.frames(8);
		String saved = describe();
		leaveSavePoint();
		return saved;
	}

	/** Walks up the free column into the save point (E12) and reads its line; returns the slot menu. */
	static RecordListMenu openSavePoint() {
		NewGameTest.walk(scene, scene.hero.posX < 240 ? Phone.RIGHT : Phone.LEFT, 240);
		if (scene.hero.posY < 120) {
			NewGameTest.walk(scene, Phone.DOWN, 120); // out of the save point first
		}
		NewGameTest.walk(scene, Phone.UP, 40);
		GameData game = GameData.getInstance();
		for (int i = 0; i < 20 && !game.isEnding; i++) {
			Phone.press(Phone.FIRE); // the save point's line
		}
		assertTrue("no save point menu", game.isEnding);
		assertTrue(ScreenText.now().shows("请选择记录点"));
		return scene.popup;
	}

	/** Back, and no to the instant-save offer: the script ends. */
	static void leaveSavePoint() {
		Phone.press(Phone.RSK);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertFalse(GameData.getInstance().isEnding);
		FieldEventsTest.waitForScriptEnd();
	}

	/** Waits for the field that a load builds in place of old. */
	static GameScene waitForNewField(GameScene old) {
		long end = System.currentTimeMillis() + 15000;
		while (GameData.getInstance().scene == old && System.currentTimeMillis() < end) {
			Phone.sleep(20);
		}
		GameScene loaded = Phone.waitFor(GameScene.class, 15000);
		assertTrue(loaded != old);
		return loaded;
	}
}
