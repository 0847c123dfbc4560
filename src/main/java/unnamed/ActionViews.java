package unnamed;

import android.view.MenuItem;
import android.view.View;

public final class ActionViews {
	public static View viewOf(MenuItem item) {
		return item.getActionView();
	}
}
