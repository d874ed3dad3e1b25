package net.mivorio.dev524178.app504308;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups: an {@link AsyncTask} the screens keep in one field, start
 * with {@code execute(...)} and stop with {@code cancel(true)}; a cancelled task reports nothing.
 */
abstract class ActiveTask extends AsyncTask<Object, Void, Object> {
}
