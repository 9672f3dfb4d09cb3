// The menu role of ApiRequestRunnable (kind 1), out of the build: no job reaches it.
import app.dispatch2.TypedDelegate;
import menu.MenuBuilder;
import menu.MenuItem2;
import menu.MenuItemHolder;
import menu.MenuState;
   /**
    * Packs the menu objects into the general fields: the delegate goes to params, the builder to
    * activity, the holder to action and the item to client, and the kind-1 branch casts them back.
    */
   public ApiRequestRunnable(TypedDelegate typedDelegate, MenuItemHolder menuItemHolder, MenuItem2 menuItem2, MenuBuilder menuBuilder) {
      this.kind = 1;
      this.params = typedDelegate;
      this.activity = menuBuilder;
      this.action = menuItemHolder;
      this.client = menuItem2;
   }
         default: {
            MenuState menuState = (MenuState) ((TypedDelegate) this.params).target;
            MenuItem2 item = (MenuItem2) this.client;
            MenuItemHolder holder = (MenuItemHolder) this.action;
            // A null holder skips the close, and the item action below still runs.
            if (holder != null) {
               // shouldCloseImmediately stays true only while the holder's menu closes, and is
               // then reset to false.
               menuState.shouldCloseImmediately = true;
               holder.menu.close(false);
               menuState.shouldCloseImmediately = false;
            }
            // Only an enabled item that has a submenu gets performItemAction, with flag 4.
            if (item.isEnabled() && item.hasSubMenu()) {
               ((MenuBuilder) this.activity).performItemAction(item, null, 4);
            }
            return;
         }
