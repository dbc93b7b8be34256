/*
 * Adapts a scene's schedules and triggers into one flat checkbox list. The list holds a schedules
 * header (type 22) and its schedule rows (type 2), then a triggers header (type 11) and its
 * trigger rows (type 1). Each header is checked only if every row under it is enabled. Clicking a
 * header sets all its rows, and clicking any row recomputes both headers. The list and the last
 * clicked item are static, so each new adapter replaces them for all users of the class.
 */
package com.zenroza.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.model.Scene;

import java.util.ArrayList;
import java.util.List;

public class CheckboxListAdapter extends BaseAdapter implements View.OnClickListener{
	public static List<SceneData> dataList;	
    private LayoutInflater inflator;
    private Scene scene;
	public String triggerName = "";
	public String scheduleName = "";
	/**
	 * These start true, so a group whose entries all report enabled 1 keeps a checked header;
	 * optInt returns 0 for a missing key, which clears it.
	 */
	boolean triggers=true;
	boolean schedules=true;
	boolean allTriggers=true;
	boolean allSchedules=true;
	boolean trigger= true;
	boolean schedule= true;
	/**
	 * Row ids run from 1 across both groups in list order, headers included.
	 */
	int id = 1;
	public static SceneData scData = null;
	public CheckboxListAdapter(LayoutInflater inflater,Scene scene,Context ctx){
        inflator = inflater;
        this.scene = scene;
        dataList = new ArrayList<SceneData>();
        if(scene.hasSchedules){
        	for(int i = 0 ; i < scene.arrSchedules.size(); i++){
        		if(scene.arrSchedules.get(i).optInt("enabled")==0)
        			schedules=false;
        	}
        	dataList.add(new SceneData(ctx.getString(R.string.scene_schedules),schedules, 22,id));
        	id ++;
        	for(int i = 0 ; i < scene.arrSchedules.size(); i++){
        		scheduleName = scene.arrSchedules.get(i).optString("name");
        		// A row is selected only when "enabled" is exactly 1.
        		dataList.add(new SceneData (scheduleName,(scene.arrSchedules.get(i).optInt("enabled")==1)?true:false, scene.arrSchedules.get(i), 2,id));
        		id ++;
        	}
        }
        if(scene.hasTriggers){
        	for(int i = 0 ; i < scene.arrTriggers.size(); i++){
        		if(scene.arrTriggers.get(i).optInt("enabled")==0)
        			triggers=false;
        	}
        	dataList.add(new SceneData(ctx.getString(R.string.scene_triggers), triggers,11,id));
        	id ++;
        	for(int i = 0 ; i < scene.arrTriggers.size(); i++){
        		triggerName = scene.arrTriggers.get(i).optString("name");
        		dataList.add(new SceneData (triggerName,(scene.arrTriggers.get(i).optInt("enabled")==1)?true:false, scene.arrTriggers.get(i), 1,id));
        		id ++;
        	}
        }
        
        
        
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		SceneData data = (SceneData)getItem(position);
		View vi = inflator.inflate(R.layout.single_scene_layout, null);
		vi.findViewById(R.id.checkBox1).setOnClickListener( this);
		CheckBox cb = (CheckBox)vi.findViewById(R.id.checkBox1);
		cb.setChecked(data.isSelected());
		// The row's SceneData rides on the checkbox tag so onClick can find the item without a
		// position.
		cb.setTag(data);
		TextView tv = (TextView)vi.findViewById(R.id.textView1);
		tv.setText(data.getName());
		ImageView ivPicture = (ImageView)vi.findViewById(R.id.ivSlika);
		// Only the two header types get an icon; every child row hides its image.
		if(data.getType() == 11)
			ivPicture.setImageResource(R.drawable.trigger);
		else if(data.getType() == 22)
			ivPicture.setImageResource(R.drawable.schedule);
		else
			ivPicture.setVisibility(View.INVISIBLE);
		return vi;
	}

	@Override
	public void onClick(View v) {	
		SceneData data = (SceneData)v.getTag();	
		data.setSelected(((CheckBox)v).isChecked());
		scData = data;
		boolean ind1 = true;
		boolean ind2 = true;
		// A header click copies its new state to every row of its group first, before the headers
		// are recomputed.
		if(data.getType() == 11){
			for( SceneData sd : dataList){
				if(sd.getType() == 1)
					sd.setSelected(data.isSelected());
			}
		}			
		else if(data.getType() == 22){
			for( SceneData sd : dataList){
				if(sd.getType() == 2)
					sd.setSelected(data.isSelected());
			}
		}
		// A header ends up checked only if none of its rows is unchecked: with two triggers,
		// unchecking one sets header 11 false, and checking it again sets it back to true.
		for(SceneData sd : dataList){
			if(sd.getType() == 1 && sd.isSelected() == false)
				ind1 = false;
			if(sd.getType() == 2 && sd.isSelected() == false)
				ind2 = false;
		}
		
		for(SceneData sd : dataList){
			if(sd.getType() == 11)
				sd.setSelected(ind1);
			if(sd.getType() == 22)
				sd.setSelected(ind2);
		}
		
		// Headers and rows change together in the shared list, so the whole list is redrawn.
		notifyDataSetChanged();
	
	}
	
	
	
	
	
}
