/*
 * Edits the name of a single Category. The category is given by setCategory before the fragment is
 * shown or by updateView while it is on screen. onActivityCreated then sets the bar title to new
 * or edit and fills the name field. onStart shows the back and save buttons and hides the tabs,
 * and onStop undoes that. Save copies the field text into the category, writes it through the
 * activity's DbHelper, shows a toast and switches the title to edit.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Category;

public class CategoryMainFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = CategoryMainFragment.class.getSimpleName();
	
	/**
	 * Set by setCategory or updateView; onActivityCreated displays it and save writes into this
	 * same object.
	 */
	private Category category;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate"); 
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");
		return inflater.inflate(R.layout.view_category_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG,"onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// When no category was set, the title and field are left as they are.
		if (category != null) {
			TextView title = (TextView) getActivity().findViewById(
					R.id.bar_title);

			// isNew picks between the new-category and edit-category titles.
			if (category.isNew()) {
				title.setText(R.string.title_new_category);
			} else {
				title.setText(R.string.title_edit_category);
			}
			updateView(category);
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();

		// Back and save are shared bar buttons in the activity's layout, so this fragment wires
		// its own listener each time it starts.
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		ImageView saveBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_save);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);

		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);

	}

	@Override
	public void onStop() {
		Log.d(TAG,"onStop");
		// Reverses onStart: both bar actions are hidden and the tab strip comes back.
		getActivity().findViewById(R.id.bar_action_back).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.bar_action_save).setVisibility(
				View.GONE);

		getActivity().findViewById(android.R.id.tabs).setVisibility(
				View.VISIBLE);
		super.onStop();

	}

	public void updateView(Category category) {

		// Storing the category first means a later save writes to the entity now on screen.
		this.category = category;

		// The field is found through the activity's view tree, so this works only while this
		// fragment's layout is attached.
		EditText categoryName = (EditText) getActivity().findViewById(
				R.id.category_main_field_categoryName);

		categoryName.setText(category.getCategoryName());
	}

	public BaseEntity getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case (R.id.bar_action_back) :
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		case (R.id.bar_action_save) :

			EditText categoryName = (EditText) getActivity().findViewById(
					R.id.category_main_field_categoryName);

			// The edited text is copied into the entity before it is saved.
			category.setCategoryName(categoryName.getText().toString());

			MainActivity mainActivity = (MainActivity) getActivity();
			DbHelper db = mainActivity.getDb();

			db.save(category);

			Toast toast = Toast.makeText(
					getActivity().getApplicationContext(),
					getActivity().getString(R.string.label_save_sucess),
					Toast.LENGTH_SHORT);

			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			((TextView) getActivity().findViewById(R.id.bar_title))
					.setText(R.string.title_edit_category);

			break;

		default :
			break;
		}
	}

}
