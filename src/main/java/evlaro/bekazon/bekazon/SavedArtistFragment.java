/*
 * Lists saved artists in a ListView backed by ArtistAdapter in saved mode. onAttach creates the
 * adapter and the table, and onCreateView relies on them when it wires the list. Tapping a row
 * marks that artist as read in the artist table and opens ChapterActivityV2 in saved mode.
 * reloadContent refreshes the adapter from outside and switches between the list and the noItem
 * view according to the item count.
 */
package evlaro.bekazon.bekazon;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SavedArtistFragment extends Fragment
{
    ListView listOfArtist;
    ArtistAdapter adapter;
    TableArtist tableArtist;
    LinearLayout noItem;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_main, container, false);

        listOfArtist = (ListView) rootView.findViewById(R.id.listOfArtists);
        noItem = (LinearLayout) rootView.findViewById(R.id.noItem);
        loadListView();

        return rootView;
    }

    private void loadListView()
    {
        listOfArtist.setAdapter(adapter);

        listOfArtist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The first element of the row is the artist key; it is used both for the has_read
                // update and for the intent extra.
                String[] artist = adapter.getItem(position);
                ContentValues cv = new ContentValues();
                cv.put("has_read", 1);
                tableArtist.updateArtist(artist[0], cv);

                Intent intent = new Intent(getContext(), ChapterActivityV2.class);
                intent.putExtra("artist", artist[0]);
                intent.putExtra("saved", true);

                getActivity().startActivity(intent);
            }
        });

        // An empty adapter hides the list and shows noItem; a non-empty one leaves the visibility
        // set by the layout.
        if (adapter.getCount() == 0)
        {
            noItem.setVisibility(View.VISIBLE);
            listOfArtist.setVisibility(View.GONE);
        }
    }

    public void reloadContent()
    {
        // Skipped until onAttach has run, because the adapter and the context are set there.
        if (adapter != null && context != null)
        {
            adapter.reloadList(context, true);
            adapter.notifyDataSetChanged();

            if (adapter.getCount() > 0)
            {
                noItem.setVisibility(View.GONE);
                listOfArtist.setVisibility(View.VISIBLE);
            }
            else
            {
                noItem.setVisibility(View.VISIBLE);
                listOfArtist.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void
    onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;
        adapter = new ArtistAdapter(context, true);
        tableArtist = new TableArtist(context);
    }
}
