/*
 * Keeps the single active Screen and replaces it by numeric id. setScreen clears keys and the
 * ready flag, then unloads the old screen, stopping music first when GameData.isPlayerTurn is set.
 * It then creates or fetches the new screen and calls load on it. startup sets fps to 60 and opens
 * screen 1, while pauseCurrent calls unload but keeps the reference.
 */
package unnamed;

public final class ScreenManager
{
    public KeyInput game;
    private Screen currentScreen;
    
    public ScreenManager() {
        this.game = KeyInput.getInstance();
    }
    
    public final void startup() {
        this.game.fps = 60;
        this.setScreen(1);
    }
    
    public final void pauseCurrent() {
        if (this.currentScreen != null) {
            this.currentScreen.unload();
        }
    }
    
    public final Screen getCurrentScreen() {
        return this.currentScreen;
    }
    
    public final void setScreen(final int id) {
        KeyInput.clearKeys();
        this.game.ready = false;
        if (this.currentScreen != null) {
            if (GameData.getInstance().isPlayerTurn) {
                this.game.stopMusic();
            }
            this.game.locked = false;
            this.currentScreen.unload();
            this.currentScreen = null;
            // Runs after the reference is cleared, so the old screen can be collected before the
            // next one is built.
            System.gc();
        }
        switch (id) {
            case 1: {
                this.currentScreen = new LogoScreen();
                break;
            }
            case 2: {
                this.currentScreen = new MenuScreen();
                break;
            }
            case 3: {
                this.currentScreen = new StoryScreen();
                break;
            }
            case 4: {
                // The field scene is the instance GameData holds, after enterMap, instead of a
                // new screen.
                GameData.getInstance().enterMap();
                this.currentScreen = GameData.getInstance().scene;
                break;
            }
            case 5: {
                this.currentScreen = new BattleScreen();
                break;
            }
            case 6: {
                this.currentScreen = new MainMenu();
                break;
            }
            case 7: {
                this.currentScreen = new SplashScreen();
                break;
            }
            case 8: {
                this.currentScreen = new ShopScreen();
                break;
            }
        }
        // The id must be 1 to 8. Any other id leaves currentScreen null, and this call then throws
        // NullPointerException.
        this.currentScreen.load();
    }
}
