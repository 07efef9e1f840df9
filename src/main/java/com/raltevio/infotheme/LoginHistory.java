/*
 * Lists the saved site tokens from the local database and lets the user delete one by swiping it
 * left. onCreate builds the RecyclerView, adapter and swipe helper, then fills historyList from
 * DbHelper. The adapter holds that same list. The swipe callback reads the entry from historyList,
 * has the adapter remove it, deletes the same AccessToken from the database, and reports the
 * site's host in a snackbar.
 */
package com.raltevio.infotheme;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltevio.infotheme.lib.AccessToken;
import com.raltevio.infotheme.lib.DbHelper;
import com.raltevio.infotheme.lib.HistoryListAdapter;
import com.raltevio.infotheme.lib.RecyclerItemTouchHelper;
import com.raltevio.infotheme.lib.TypefaceUtil;
import com.google.android.material.snackbar.Snackbar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LoginHistory extends AppCompatActivity implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener{
    /**
     * Shared by reference with mAdapter. It is filled in onCreate and shrinks only through the
     * adapter's removeItem on swipe.
     */
    private List<AccessToken> historyList;
    private HistoryListAdapter mAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout coordinatorLayout;
    private DbHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypefaceUtil.setDefaultFont(this, "SERIF", "fonts/NunitoSans.ttf");
        setContentView(R.layout.activity_login_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Your Login History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = new DbHelper(this);

        recyclerView = findViewById(R.id.recycler_view);
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        historyList = new ArrayList<>();
        mAdapter = new HistoryListAdapter(this, historyList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // Drag flags 0 and swipe direction LEFT, so rows can only be swiped left, and onSwiped
        // below receives the callback.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        // Runs after the adapter is attached. Rows are added to the list the adapter already
        // holds, so the following notifyDataSetChanged is what makes them appear.
        prepareList();
        // notify dataset changed
        mAdapter.notifyDataSetChanged();
    }

    public void prepareList() {
        // With an empty table nothing is added and the list stays empty.
        int count = db.getCount();
        if(count >= 1){
            historyList.addAll(db.getAll());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

        // callback for swipe
        if (viewHolder instanceof HistoryListAdapter.MyViewHolder) {

            // get the removed item's site to display its host in snack bar
            String name = historyList.get(viewHolder.getAdapterPosition()).getSite();

            // keep the removed item to delete it from the database
            AccessToken deletedItem = historyList.get(viewHolder.getAdapterPosition());

            // remove the item from recycler view
            mAdapter.removeItem(viewHolder.getAdapterPosition());
            db.delete(deletedItem);
            URL aURL = null;
            try {
                aURL = new URL(name);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            String urlHost = aURL != null ? aURL.getHost() : name;
            Snackbar.make(coordinatorLayout, urlHost+" removed from history!", Snackbar.LENGTH_LONG).show();
        }
    }
}
