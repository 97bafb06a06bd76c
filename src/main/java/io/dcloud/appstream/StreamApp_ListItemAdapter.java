/*
 * Supplies rows for the app list by reading the StreamAppManager singleton on every call, so each
 * refresh shows the manager's current apps. getCount doubles as the signal that loading is done:
 * once any app exists it closes the waiting popup. getView reuses row views through a ViewHolder
 * stored in the view tag. It fills in the title, summary, icon and favourite state, and gives the
 * row's two custom layouts the appid and activity they act on.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.appstream.layout.streamapp_RelativeLayout;
import io.dcloud.appstream.layout.streamapp_RigthLelativelayout;

public class StreamApp_ListItemAdapter extends BaseAdapter{
	
	
	int nIndex = 0;
	StreamAppMainActivity mMainActivity;
	
	
	public StreamApp_ListItemAdapter(StreamAppMainActivity mainAct){
		mMainActivity = mainAct;
	}

	 @Override  
	  public int getCount() {  
	          
	          int count = StreamAppManager.getInstance().getAllApplicationCount();
	          
	          if (count != 0){//关闭等待框
	              StreamAppWaiting.closeWaitting();
	          }
	          
	   return count;  
	  
	 }  
	  
	 @Override  
	  public Object getItem(int position) {  
	  
	   // No item object is exposed; rows are identified by position, which is also the id.
	   return null;  
	 }  
	  
	 @Override  
	 public long getItemId(int position) {  
		 
	   return position; 
	   
	 } 
	  
	 /* 
	  *  
	  * 构建列表项视图 
	 */  
	      
	@SuppressLint("InflateParams")
	@Override 
	 public View getView(int position, View convertView, ViewGroup parent) {  
		                
		String sAppid = StreamAppManager.getInstance().getAppIDByIndex(position);
		
		// When the manager has no appid or no info for this position, no view is returned.
		if (sAppid == null)
		{
			return null;
		}
		
		AppInfoNode mCurrentNode = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
		
		if (mCurrentNode == null)
		{
			return null;
		}
		
		//根据appid 获取 内容与资源
	  
		//构建列表结构
		final   StreamApp_ListItemAdapter.ViewHolder holder;
			
	    // Inflation and child lookups happen only for a new view. A recycled view brings its
	    // holder back through the tag, so every recycled row must come from this adapter.
	    if (convertView == null) {
	    	
			    LayoutInflater li = (LayoutInflater)mMainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				convertView = li.inflate( RInformation.STREAMAPP_LAYOUT_LISTITEM, null);
				//背景修改
				convertView.setBackgroundColor(Color.WHITE);
				
			
			    holder = new StreamApp_ListItemAdapter.ViewHolder();  
			    holder.mIconImage =  (ImageView)  convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPICON);
				holder.mSummary = (TextView)  convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY);
				holder.mTitle = (TextView)  convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPTITLE);
				holder.mStoreupicon =  (ImageView)  convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_STOREUPICON);
				holder.mLeftRelaTiveLayout =  (streamapp_RelativeLayout)  convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
				holder.mStoreUpLayout =  (streamapp_RigthLelativelayout)  convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_STOREUP);
				// The custom layouts get the activity directly.
				holder.mLeftRelaTiveLayout.mcontext = mMainActivity;
				holder.mStoreUpLayout.mcontext = mMainActivity;
				
		        convertView.setTag(holder);  
		            
	    }else{  
	    	
	           holder = (StreamApp_ListItemAdapter.ViewHolder)convertView.getTag();  
	           
		}  
		          
		                
		  //更新当前列表项的内容
		Bitmap iconImg = null;
		String sPath=StreamAppManager.getAppIconByAppid(sAppid);
		if (sPath!=null)
		{
			iconImg = BitmapFactory.decodeFile(sPath);
		}
		// Falls back to the bundled default icon when there is no path or when decodeFile cannot
		// decode the file.
		if (iconImg==null)
		{
			iconImg = BitmapFactory.decodeResource(mMainActivity.getResources(),
					RInformation.STREAMAPP_DRAWABLE_APPDEFULTICON);
		}
		
		LinearLayout mDivider =	(LinearLayout)convertView.findViewById(RInformation.STREAMAPP_LIST_ITEM_DIVIDER);  
		
		// The first row gets a white divider to match the white row background, and other rows get
		// gray. Both branches set a color because a recycled row would otherwise keep its previous
		// one.
		if (position == 0 )
		{
			if (mDivider!=null )
			    mDivider.setBackgroundColor(Color.WHITE);
		}
		else
		{
			
			if (mDivider!=null )
			    mDivider.setBackgroundColor(Color.rgb(184,180,189));
		}
	    
	    
		// The view id follows the current position, so it changes when the view is reused for
		// another row.
		convertView.setId(position);
		
		holder.mbAppIsStoreup = mCurrentNode.bIsStoreUp;
		Bitmap storeUpIcon;
			
		
		// Both states set an icon for the same recycling reason, and the value comes from the
		// node's bIsStoreUp on each bind.
		if (holder.mbAppIsStoreup )
		{
			storeUpIcon = BitmapFactory.decodeResource(mMainActivity.getResources(),
					RInformation.STREAMAPP_DRAWABLE_STOREUP);
		}
		else
		{
			storeUpIcon = BitmapFactory.decodeResource(mMainActivity.getResources(),
					RInformation.STREAMAPP_DRAWABLE_UNSTOREUP);
		}
		
		//保存appid
		holder.mLeftRelaTiveLayout.sCurrentAppid = sAppid;
		// The appid is rewritten on every bind, replacing the one from the view's previous row.
		holder.mStoreUpLayout.sCurrentAppid = sAppid;
		holder.mTitle.setText(mCurrentNode.sAppName );
		holder.mSummary.setText(mCurrentNode.sAppSummary);  
		
		holder.mIconImage.setImageBitmap(iconImg);
		
		holder.mStoreupicon.setImageBitmap(storeUpIcon);
		
		holder.nListItemIndex = position;
		
	    return convertView; 
	}     
	  
	/**
	 * Caches child views so findViewById runs only at inflation; the divider is still looked up on
	 * every bind.
	 */
	static class ViewHolder { 
	      
		streamapp_RelativeLayout  mLeftRelaTiveLayout;
		streamapp_RigthLelativelayout mStoreUpLayout;
		ImageView  mStoreupicon; 
		ImageView mIconImage;  
	    TextView mTitle,mSummary;  
	    
	    int nListItemIndex;
	    boolean mbAppIsStoreup;   
	} 

	
}
