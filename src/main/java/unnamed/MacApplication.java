/*
 * Enables and adds the About and Preferences items of the macOS application menu and routes menu
 * events through an inner listener. About opens the shared about box, while Quit and Preferences
 * are passed to the ActionSet given at construction. Each handler marks its event as handled, so
 * the system does not also run its default action.
 */
package unnamed;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Hooks the About, Preferences and Quit items of the macOS application menu.
 */
public final class MacApplication extends Application
{
    private ActionSet handler = null;
    
    public MacApplication(ActionSet handler)
    {
        this.handler = handler;

        setEnabledAboutMenu(true);
        addAboutMenuItem();
        setEnabledPreferencesMenu(true);   
        addPreferencesMenuItem();
        
        addApplicationListener(new MacAppListener());
    }

    final class MacAppListener extends ApplicationAdapter
    {
        private MacApplication owner;
        
        MacAppListener()
        {
            super();
            // Keeps the enclosing instance so that the handlers can reach its handler field.
            owner = MacApplication.this;
        }
        
        public final void handleAbout(ApplicationEvent event)
        {
            ActionSet.showAbout();
            event.setHandled(true);
        }
        
        public final void handleQuit(ApplicationEvent event)
        {
            owner.handler.exit(true);
            event.setHandled(true);
        }
        
        public final void handlePreferences(ApplicationEvent event)
        {
            owner.handler.showPreferences();
            event.setHandled(true);
        }
    }
}
