/*
 * Shows and edits the category list kept in mainScreen.passwordStaticData; the list adapter wraps
 * categoryList itself, so changes to it appear after notifyDataSetChanged. Tapping a category
 * opens ListPasswords for it, and the buttons open dialogs that create, rename or delete a
 * category. Each dialog changes categoryList, and the category field of matching passwordList
 * entries, in memory on the UI thread. It then starts one of three AsyncTasks, which calls
 * createPasswordFile and parsePasswordFile in the background behind a ProgressDialog and refreshes
 * the rows when done. onStart registers this activity as the shared context and closes it when the
 * shared screenoff flag is set.
 */
package com.talnevan.net.android.storagereport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ListCategories extends BaseListActivity implements
    View.OnClickListener {
    ListView dirListView;

    TextView dirTxtView;

    Button close, createcat, renamecat, deletecat;

    String category = "ALL";

    Drawable android_img;

    ProgressBar pbar;

    ProgressBar pbarh;

    TextView spaceView;

    Boolean isGridView = false;

    /**
     * This activity, kept for the ProgressDialog.show calls in the tasks.
     */
    Context context;

    /**
     * Progress dialog shared by all three tasks; each one stores its dialog here in onPreExecute
     * and dismisses it in onPostExecute.
     */
    ProgressDialog MyDialog = null;

    static final int CLOSE_PBAR = 10;

    ArrayAdapter<String> aa;

    /**
     * Category chosen in the rename spinner. It is static, so it keeps the last choice across
     * dialogs and instances, and it is null only until a spinner first reports a selection.
     */
    static String category2rename_static = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categorylist);
        context = this;

        close = (Button) findViewById(R.id.close);
        createcat = (Button) findViewById(R.id.createcat);
        renamecat = (Button) findViewById(R.id.renamecat);
        deletecat = (Button) findViewById(R.id.deletecat);

        close.setOnClickListener(this);
        createcat.setOnClickListener(this);
        renamecat.setOnClickListener(this);
        deletecat.setOnClickListener(this);

        showAd();

        // The adapter wraps the shared categoryList itself, so the additions, renames and removals
        // below change the rows once notifyDataSetChanged runs.
        aa = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1,
            mainScreen.passwordStaticData.categoryList);
        this.setListAdapter(aa);
    }

    public void onListItemClick(ListView lview, View v, int position, long id) {
        String catstr =  aa.getItem(position);
        Intent passwordIntent = new Intent(this,
            com.talnevan.net.android.storagereport.ListPasswords.class);
        passwordIntent.putExtra("CATEGORY", catstr);
        startActivityForResult(passwordIntent, 1);
    }

    protected void onStart() {
        super.onStart();
        // Registers this activity in shared state every time it starts, before the screenoff
        // check.
        mainScreen.passwordStaticData.context = this;
        // While the shared screenoff flag is true, the activity closes with RESULT_CANCELED as
        // soon as it starts, which reports the log-off to the caller.
        if (mainScreen.passwordStaticData.screenoff) {
            // force log off
            Toast.makeText(getApplicationContext(),
                "Auto LogOff due to inactivity", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Each branch either closes the activity or shows a dialog; the data changes and the
     * background task start only from the positive action of a dialog.
     */
    public void onClick(View v) {
        if (v == close) {
            this.finish();
        } else if (v == createcat) {
            AlertDialog.Builder localAlert = new AlertDialog.Builder(this);
            localAlert.setTitle("Create new Category ");
            localAlert.setMessage("Category Name:");
            final EditText folderView = new EditText(this);
            localAlert.setView(folderView);
            localAlert.setCancelable(true)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                        final int which) {
                        Boolean catfound = false;
                        String newCategory = folderView.getText().toString();
                        // Only an exactly empty name is rejected; a name made only of spaces
                        // passes.
                        if (newCategory.equals("")) {
                            Toast.makeText(getApplicationContext(),
                                "New name not specified for Category.",
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Exact, case-sensitive match.
                        for (int catindex = 0; catindex < mainScreen.passwordStaticData.categoryList
                            .size(); catindex++) {
                            if (newCategory
                                .equals(mainScreen.passwordStaticData.categoryList
                                    .get(catindex))) {
                                catfound = true;
                                break;
                            }
                        }

                        // The new name goes to the end of categoryList before the background task
                        // starts.
                        if (catfound == false) {
                            // Add it to existing List and update the file
                            mainScreen.passwordStaticData.categoryList
                                .add(newCategory);
                        } else {
                            Toast.makeText(
                                getApplicationContext(),
                                "Category "
                                    + newCategory
                                    + " already exist! Action Cancelled.",
                                Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The task shows a progress dialog, calls createPasswordFile and then
                        // parsePasswordFile off the UI thread, and then refreshes the rows.
                        new CreateCatVaultPassTask().execute();

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                        final int which) {
                    }
                }).create();

            localAlert.show();
        } else if (v == renamecat) {
            // The spinner wraps the live categoryList, so a spinner position is also a
            // categoryList index.
            ArrayAdapter<String> local_aa = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                mainScreen.passwordStaticData.categoryList);
            local_aa
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View addView = inflater.inflate(R.layout.category2rename,
                null);

            final  TextView renSelection = (TextView)addView.findViewById(R.id.rename_selection);
            final Spinner spin = (Spinner)addView.findViewById(R.id.renamecategoryspinner);
            spin.setAdapter(local_aa);
            
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Indexes categoryList by spinner position, which is valid because the spinner
                    // adapter wraps the same list.
                    category2rename_static = mainScreen.passwordStaticData.categoryList
                        .get(position);
                    renSelection.setText(category2rename_static);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    renSelection.setText("");
                }});
            
            addAlert
                .setTitle("Select Category to Rename")
                .setCancelable(true)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                        final int which) {
                        // Null only if no spinner selection was ever reported; a value left from
                        // an earlier dialog passes this check.
                        if (category2rename_static == null) {
                            Toast.makeText(getApplicationContext(),
                                "Category not selected for Rename.",
                                Toast.LENGTH_LONG).show();
                        } else {
                            int i;

                            EditText folderET = (EditText) addView
                                .findViewById(R.id.category2rename);
                            // The name is read from the inflated layout when the button is
                            // pressed, not when the dialog opens.
                            String newFolderName = folderET.getText().toString();

                            if (newFolderName == null
                                || newFolderName.equals("")) {
                                Toast.makeText(getApplicationContext(),
                                    "New name not specified for Category.",
                                    Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Rejects a name already present in categoryList, the same rule that
                            // the create dialog applies.
                            if (mainScreen.passwordStaticData.categoryList
                                .contains(newFolderName)) {
                                Toast.makeText(getApplicationContext(),
                                    "Category " + newFolderName
                                        + " already exist! Action Cancelled.",
                                    Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Removing at i and then appending moves the renamed category to the
                            // end; for example, renaming B in [A, B, C] to D removes B at index 1,
                            // giving [A, C], and appends D, giving [A, C, D].
                            for (i = 0; i < mainScreen.passwordStaticData.categoryList
                                .size(); i++) {
                                if (mainScreen.passwordStaticData.categoryList
                                    .get(i).equals(category2rename_static)) {
                                    mainScreen.passwordStaticData.categoryList
                                        .remove(i);
                                    mainScreen.passwordStaticData.categoryList
                                        .add(newFolderName);
                                }
                            }

                            // Every entry whose category equals the old name takes the new name;
                            // null slots in passwordList are passed over.
                            for (i = 0; i < mainScreen.passwordStaticData.passwordList
                                .size(); i++) {
                                if (mainScreen.passwordStaticData.passwordList
                                    .get(i) != null
                                    && mainScreen.passwordStaticData.passwordList
                                        .get(i).category
                                        .equals(category2rename_static)) {
                                    mainScreen.passwordStaticData.passwordList
                                        .get(i).category = newFolderName;
                                }
                            }

                            new RenameCatVaultPassTask().execute();

                        }
                    }

                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                        final int which) {
                        Toast.makeText(getApplicationContext(),
                            "Action cancelled!", Toast.LENGTH_SHORT).show();
                    }

                }).setView(addView).show();
        } else if (v == deletecat) {
            // The dialog lists categoryList directly, so which is a categoryList index.
            ArrayAdapter<String> local_aa = new ArrayAdapter<String>(this,
                R.layout.deletecategory,
                mainScreen.passwordStaticData.categoryList);
            AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View addView = inflater.inflate(R.layout.categorydellist,
                null);

            addAlert
                .setTitle("Select Category to delete")
                .setAdapter(local_aa,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                            final int which) {
                            int i;
                            String category2del = mainScreen.passwordStaticData.categoryList
                                .get(which);

                            if (category2del == null) {
                                Toast.makeText(getApplicationContext(),
                                    "Category not selected for deletion.",
                                    Toast.LENGTH_LONG).show();
                                return;
                            }
                            // At least one category has to remain, because entries of the deleted
                            // category are moved to index 0 below.
                            if (mainScreen.passwordStaticData.categoryList.size() == 1) {
                                Toast.makeText(getApplicationContext(),
                                    "Category " + category2del
                                        + " is the only one! Action Cancelled.",
                                    Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The removal happens before the loop, so get(0) below is always a
                            // remaining category; for example, deleting A from [A, B, C] moves A's
                            // entries to B.
                            mainScreen.passwordStaticData.categoryList
                                .remove(which);

                            // Set the default category to the first one in
                            // the list
                            for (i = 0; i < mainScreen.passwordStaticData.passwordList
                                .size(); i++) {
                                if (mainScreen.passwordStaticData.passwordList
                                    .get(i) != null
                                    && mainScreen.passwordStaticData.passwordList
                                        .get(i).category
                                        .equals(category2del)) {
                                    mainScreen.passwordStaticData.passwordList
                                        .get(i).category = mainScreen.passwordStaticData.categoryList
                                        .get(0);
                                }
                            }

                            new DeleteCatVaultPassTask().execute();
                        }
                    }).setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Toast.makeText(
                        getApplicationContext(),
                        "Action cancelled!",
                        Toast.LENGTH_SHORT).show();
                }

            }).setView(addView).show();
        }
    }

    /**
     * Runs after a delete: the progress dialog opens on the UI thread, the two passwordStaticData
     * calls run on a background thread, and the dialog closes and the rows refresh back on the UI
     * thread. The result is always 0.
     */
    private class DeleteCatVaultPassTask extends
        AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... urls) {
            long ret = 0;

            mainScreen.passwordStaticData.createPasswordFile();
            mainScreen.passwordStaticData.parsePasswordFile();

            
            return ret;
        }

        @Override
        protected void onPreExecute() {
            // The true argument makes the progress indeterminate; the dialog is stored in MyDialog
            // so onPostExecute can dismiss it.
            MyDialog = ProgressDialog.show(context,
                " ", "Deleting Category. Please wait ... ", true);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (MyDialog != null) {
                try {
                    // dismiss can throw if the activity window is gone by then; any exception is
                    // swallowed so that the refresh still runs.
                    MyDialog.dismiss();
                } catch (Exception e) {
                }
            }

            // Refreshes the rows from categoryList, which the dialog changed before this task
            // started.
            aa.notifyDataSetChanged();

            Toast.makeText(getApplicationContext(), "Category deleted.",
                Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Same background sequence as the delete task, run after a rename, but it ends without a
     * toast.
     */
    private class RenameCatVaultPassTask extends
        AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... urls) {
            long ret = 0;

            mainScreen.passwordStaticData.createPasswordFile();
            mainScreen.passwordStaticData.parsePasswordFile();

            
            return ret;
        }

        @Override
        protected void onPreExecute() {
            MyDialog = ProgressDialog.show(context,
                " ", "Renaming Category. Please wait ... ", true);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (MyDialog != null) {
                try {
                    MyDialog.dismiss();
                } catch (Exception e) {
                }
            }

            aa.notifyDataSetChanged();

        }
    }

    /**
     * Same background sequence as the delete task, run after a new category is appended, and it
     * ends with a confirmation toast.
     */
    private class CreateCatVaultPassTask extends
        AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... urls) {
            long ret = 0;

            mainScreen.passwordStaticData.createPasswordFile();
            mainScreen.passwordStaticData.parsePasswordFile();

            
            return ret;
        }

        @Override
        protected void onPreExecute() {
            MyDialog = ProgressDialog.show(context,
                " ", "Creating new Category. Please wait ... ", true);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (MyDialog != null) {
                try {
                    MyDialog.dismiss();
                } catch (Exception e) {
                }
            }

            aa.notifyDataSetChanged();
            
            Toast.makeText(getApplicationContext(),
                "New Category added.", Toast.LENGTH_LONG).show();

        }
    }
}
