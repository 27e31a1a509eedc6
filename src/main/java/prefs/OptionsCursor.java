package prefs;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.bradanor.mobilemet.utils.PrefsProvider;

/**
 * The options cursor: an observer registered on it joins the provider's observers, which hear of
 * every options update that changed a row.
 */
public class OptionsCursor extends CursorWrapper {

	private final PrefsProvider provider;

	public OptionsCursor(PrefsProvider provider, Cursor cursor) {
		super(cursor);
		this.provider=provider;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		provider.observers.add(observer);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		provider.observers.remove(observer);
	}
}
