/*
 * Records an event id in a preferences edit, keeping a running count of stored ids and a last-seen
 * id. Run as a function on the editor, it either re-files a repeated id under setKey or adds a new
 * one, first evicting the lexicographically smallest id from any string set once the count reaches
 * the limit. Set writes always go through fresh copies of the stored sets.
 */
package app.bridge2

import prefstore.PrefKey
import prefstore.PrefsEditor
import prefutil.PrefsUtil
import java.util.HashSet

class RecentIdsUpdater(
    @JvmField val store: RecentIdsStore,
    @JvmField val eventId: String,
    @JvmField val previousId: String,
    @JvmField val setKey: PrefKey
) : Function1<PrefsEditor, Any?> {

    override fun invoke(editor: PrefsEditor): Any? {
        val prevId = PrefsUtil.getOrDefault(editor, RecentIdsStore.LAST_ID_KEY, "") as String;
        // A repeat of the last id only moves it under setKey; the count and last id stay
        // unchanged.
        if (prevId == this.eventId) {
            val prevEntry = store.findKey(editor, this.eventId);
            // Nothing changes when the store finds no entry for the id, or the entry's name equals
            // previousId.
            if (prevEntry == null || prevEntry.name == this.previousId) {
                return null;
            }

            synchronized (this.store) {
                store.removeId(editor, this.eventId);

                val appIds = HashSet(PrefsUtil.getOrDefault(editor, this.setKey, HashSet<String>()) as Collection<String>);
                appIds.add(this.eventId);
                editor.putSet(this.setKey, appIds);
            }

            return null;
        }

        var num = PrefsUtil.getOrDefault(editor, RecentIdsStore.COUNT_KEY, 0L) as Long;
        // At the limit, drop the smallest id stored in any string set
        if (num + 1L == 30L) {
            synchronized(this.store) {
                val count = PrefsUtil.getOrDefault(editor, RecentIdsStore.COUNT_KEY, 0L) as Long

                var keyName: String = "";
                var value: Set<String> = HashSet()
                var smallestId: String? = null;

                for (entry in editor.asMap().entries) {
                    if (entry.value !is Set<*>) {
                        continue
                    }
                    val keyValue = entry.value as Set<String>

                    for (keyValueElem in keyValue) {
                        // Plain string order, so "10" sorts before "9".
                        if (smallestId != null && smallestId <= keyValueElem) {
                            continue
                        }

                        keyName = (entry.key as PrefKey).name;
                        smallestId = keyValueElem
                        value = keyValue
                    }
                }

                val keyToDeleteValue = HashSet<String?>(value)
                keyToDeleteValue.remove(smallestId)

                editor.putSet(com.facebook.appevents.j.C(keyName), keyToDeleteValue)
                num = count - 1L
                editor.put(RecentIdsStore.COUNT_KEY, num)
            }
        }

        val appIds = HashSet(PrefsUtil.getOrDefault(editor, this.setKey, HashSet<String>()) as Collection<String>);
        appIds.add(this.eventId);
        editor.putSet(this.setKey, appIds);
        editor.put(RecentIdsStore.COUNT_KEY, num + 1L);
        editor.put(RecentIdsStore.LAST_ID_KEY, this.eventId);

        return null;
    }
}
