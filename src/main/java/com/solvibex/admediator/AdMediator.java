/*
 * Reads an ad configuration as XML from a server URL built from a system property, a key and the
 * app's package name, falling back to the bundled res/raw/defaultxml, and turns each dict
 * element's key/value children into a map. The maps are sorted by numeric priority. Each network
 * entry is loaded by reflection as class <package>.AC<network>, initialised with its own config
 * values and given this object as its listener, filling class slots in priority order. The show
 * methods check the time since lastadtime and start an AdSearchTask, which walks the slots, picks
 * one network at random where several share a priority, and shows the first available one. Close
 * and video-end callbacks update lastadtime and send the reward message to the Unity caller, and
 * initAdNetworksWithKey must run before any show or banner call because those read the slot arrays
 * it builds.
 */
package com.solvibex.admediator;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdMediator implements ACAdmob.closeAdListener,ACChartboost.closeAdListener,ACHeyzap.closeAdListener, ACMopub.closeAdListener,ACFacebookaudience.closeAdListener,ACUnityads.closeAdListener, ACUnityads.videoEndListener,ACAdcolony.closeAdListener,ACAdcolony.videoEndListener, ACAppnext.closeAdListener, ACAmazonads.closeAdListener{
	
	/**
	 * Built in initAdNetworksWithKey as server + "/" + key + "/play/" + package, where the server
	 * comes from the admediator.server system property or its default.
	 */
	String URL;
	/**
	 * classes and class_objects are parallel arrays indexed by class slot, filled from slot 0
	 * upward only by networks whose setup succeeded, so trailing slots can stay null.
	 */
	Class[] classes;
	Object[] class_objects;
	HashMap<Integer, Integer> priority_counter = new HashMap<Integer, Integer>();
	/**
	 * Maps a priority value to the class slots that share it, e.g. two networks with priority 2 in
	 * slots 1 and 2 give {2=[1, 2]}.
	 */
	HashMap<Integer, List<Integer>> priority_indexes = new HashMap<Integer, List<Integer>>();
	/**
	 * Set to 1 by the search for every priority shared by more than one slot, and 0 otherwise.
	 */
	HashMap<Integer, Integer> priority_disabled = new HashMap<Integer, Integer>();
	/**
	 * Keyed by class slot: 1 means the search skips that slot, 0 means it may be tried.
	 */
	HashMap<Integer, Integer> index_disabled = new HashMap<Integer, Integer>();
	int[] is_video;
	/**
	 * Maps a class slot back to its priority value, the reverse lookup of priority_indexes.
	 */
	int[] priority_index;
	/**
	 * Static, in milliseconds; 0 means no ad yet. It can lie in the future (setLastAdTime,
	 * extrawaittime), which makes elapsed times negative until then.
	 */
	public static long lastadtime = 0;
	/**
	 * Static and true until an ad is shown or a search times out. While true, the search holds
	 * back priorities above 2 for its first 10 seconds, and the loading dialog is only shown then.
	 */
	public static boolean isfirsttart = true;
	/**
	 * Seconds required between ads. Each sorted entry reassigns it, so the last entry processed
	 * decides the final value.
	 */
	int mintimebetweenads = 0;
	int extrawaittime = 0;
	/**
	 * Sticky: showInterstitial only sets it while it is false, so once true it stays true.
	 */
	boolean exitonclose = false;
	/**
	 * Created only on a first start; every dismiss call sits in a try block, so a dialog that was
	 * never created is absorbed there.
	 */
	public ProgressDialog dialog = null;
	public Dialog exitdialog = null;
	/**
	 * Lets a request bypass the interval checks; it is cleared only when an ad is actually shown.
	 */
	boolean moreapps=false;
	boolean rewardmode=false;
	boolean fb_loaded=false;
	boolean is_ad_showing=false;
	/**
	 * Checked by showInterstitial, which then does nothing.
	 */
	boolean init_failed=false;
	private Activity activity;
	/**
	 * Target object and method for UnitySendMessage in onVideoEnd, set by showRewardVideo.
	 */
	String _caller_object;
	String _caller_method;
	static final String KEY_ITEM = "dict";
	
	
	/**
	 * Whole seconds since lastadtime, truncated, e.g. 12.9 s gives 12; negative while lastadtime
	 * is in the future.
	 */
	public int getElapsedSeconds(){
		return (int) ((System.currentTimeMillis() -AdMediator.lastadtime)/1000.0);
	}
	/**
	 * Calls hideBanner reflectively on slot 0 only, the initialised network with the lowest
	 * priority number; any failure, including slots not built yet, is logged.
	 */
	public void hideBanner() {
		Class<?>[] cls = new Class<?>[0];
		try{
			classes[0].getDeclaredMethod("hideBanner", cls).invoke(class_objects[0], null);	
			}
			catch (Exception e) {
				Log.d("Test List: ", "hideBanner exception: "+e.getMessage());
			}
			catch (Error e) {
				
			}
	}
	/**
	 * Runs the whole fetch, parse and reflective setup on the calling thread. Dialog work is
	 * posted to the UI thread.
	 */
	public void initAdNetworksWithKey(int key,boolean firsttart) throws IOException {
		try{
			ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
			 
			     // Every later dialog and every wrapper Init call uses this activity.
			     activity = UnityPlayer.currentActivity;
				 String app_package= activity.getApplicationContext().getPackageName();
				 URL=System.getProperty("admediator.server", "https://ads.adserver.example")+"/"+key+"/play/"+app_package;
				 Log.d("Test List: ", "URL: "+URL);
				 
				// Both the static flag and the argument must be true for the loading dialog to
				// appear.
				if (isfirsttart && firsttart){
					
		            try {

						activity.runOnUiThread(new Runnable() {
						    public void run() {
						    		 dialog = new ProgressDialog(activity,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
									    dialog.setIndeterminate(true);
									    dialog.show();

									    // The layout is looked up by its name "progress" in the
									    // app's own package.
									    int resID=activity.getApplicationContext().getResources().getIdentifier("progress", "layout", activity.getApplicationContext().getPackageName());
									    Log.d("Test List: ", "resID: "+resID);
									    Log.d("Test List: ", "getPackageName(): "+activity.getApplicationContext().getPackageName());
		
									     dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
									    		 android.view.ViewGroup.LayoutParams.MATCH_PARENT);
									     dialog.setContentView(resID);
						    }
						});
	            }
	            catch (Exception e) {
					Log.d("Test List: ", "ProgressDialog exception: "+e.getMessage());
				}
				catch (Error e) {
					
				}
	        }
				// Fallback dismiss after 15 s, scheduled whether or not a dialog was created. The
				// search task also dismisses the dialog sooner.
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	final Handler handler = new Handler();
				    	handler.postDelayed(new Runnable() {
				    	  @Override
				    	  public void run() {
				    	     try{
					  			 	   dialog.dismiss();	
					  			 	   Log.d("Test List: ", "dialog.dismiss()");	
				  		      } catch(Exception e) {
				  		    	  
				  		      } catch(Error e) {
				  		    	  
				  		      }
				    	  }
				    	}, 15000);
			
				    }
				});
				
				
				// Wrapper class names are built from this package, e.g. network X becomes
				// <package>.ACX.
				final String PKG_NAME = this.getClass().getPackage().getName();
			int countclasses=0;
			XMLParser parser = new XMLParser();
			String xml="";
			try{
			// On failure xml stays empty, and parsing it leads into the fallback below.
			xml = parser.getXmlFromUrl(URL); // getting XML from URL
			}
			catch (Exception e) {
				Log.d("Test List: ", "getXmlFromUrl exception: "+e.getMessage());
			}
			catch (Error e) {
				
			}
			Document doc;
			// Only a NullPointerException from getDomElement switches to the bundled
			// res/raw/defaultxml. Other exceptions reach the outer catch and set init_failed.
			try{
				doc = parser.getDomElement(xml); // getting DOM element
			}
			catch (NullPointerException e) {
				Log.d("Test List: ", "defaultxml exception");
				InputStream inputStream = getClass().getClassLoader().getResourceAsStream("res/raw/defaultxml");
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				StringBuilder builder = new StringBuilder();
				try {
					while( (line = bufReader.readLine()) != null ) {
						builder.append(line).append("\n");
					}
					bufReader.close();
				} catch (IOException e2) {
					Log.d("Test List: ", "IOException: "+e2.getMessage());
				}
				xml=builder.toString();
				doc = parser.getDomElement(xml);
			}
			
			NodeList nl;
			// Second fallback for a doc that came back null: the bundled XML is parsed and queried
			// instead.
			try{
				nl = doc.getElementsByTagName(KEY_ITEM);
			}
			catch (NullPointerException e) {
				Log.d("Test List: ", "defaultxml exception 2 "+e.getMessage());
				InputStream inputStream = getClass().getClassLoader().getResourceAsStream("res/raw/defaultxml");
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				StringBuilder builder = new StringBuilder();
				try {
					while( (line = bufReader.readLine()) != null ) {
						builder.append(line).append("\n");
					}
					bufReader.close();
				} catch (IOException e2) {
					Log.d("Test List: ", "IOException: "+e2.getMessage());
				}
				xml=builder.toString();
				doc = parser.getDomElement(xml);
				nl = doc.getElementsByTagName(KEY_ITEM);
			}
			
			if(nl==null){
				Log.d("Test List: ", "nl is null ");	
			}

			    // Element children alternate key then value, and text nodes are skipped, so
			    // children with texts "network", "X", "priority", "1" give {network=X,
			    // priority=1}. A trailing unpaired key is dropped.
			    for (int i = 0; i < nl.getLength(); i++) {
				        HashMap<String, String> map = new HashMap<String, String>();
				        String[] str = new String[2];
				        int f=0;
				        
				        Element e = (Element) nl.item(i);
				        NodeList children = e.getChildNodes();
				        // element children come in key/value pairs
				        for (int a = 0; a < children.getLength(); a++) {
				         
				            Node child = children.item(a);
				            
				            if (child.getNodeType() == Node.ELEMENT_NODE) {

				            	str[f]=child.getTextContent();
				            		// Counts every element child whose text is "network", keys and
				            		// values alike. The slot arrays are sized from this count.
				            		if (child.getTextContent().equals("network")){
				            			countclasses++;	
				            		}
				 
				            	f++;
				            	if (f==2){
				            		map.put(str[0], str[1]);
				            		f=0;
				            	}
				            }    
 
				        }

				       // adding HashList to ArrayList
				        entries.add(map);
				    }   
			
			   //Sort
			   Collections.sort(entries, new Comparator<HashMap<String, String>>() {
			       // Priorities are compared as numbers. An entry without a priority sorts after
			       // every entry that has one.
			       @Override
			       public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
			    	   int value=0; 
			    	   if(o1.containsKey("priority")){
			    		  if(o2.containsKey("priority")){
			    			  value=Integer.compare(Integer.parseInt(o1.get("priority")), Integer.parseInt(o2.get("priority")));
			    		  }
			    		  else value=-1;
			    	   }
			    	   else if(o2.containsKey("priority")) value=1;
			   
			           return value;
			       }
			   });
			
				// All four arrays share this size and are indexed by class slot.
				classes = new Class<?>[countclasses];
				class_objects = new Object[countclasses];
				is_video = new int[countclasses];
				priority_index=new int[countclasses];
				
			
				   // Advances only after a network has fully initialised, so slots stay packed
				   // with no gaps for failed networks.
				   int cl_index =0;

				
				// Walks the sorted entries, so slot order follows ascending priority.
				for(int d = 0; d < entries.size(); d++){
					
					   // An entry without this key resets the interval to 1. With the first entry
					   // holding 30 and the last holding none, the result is 1.
					   if(entries.get(d).containsKey("mintimebetweenads")){
						   try{
							   mintimebetweenads = Integer.parseInt(entries.get(d).get("mintimebetweenads"));
						   }
						   
						   catch (Exception ex) {
							   mintimebetweenads=1;
							   Log.d("Test List: ", "mintimebetweenads exception: "+ex.getMessage());
				     	   }
				     	   catch (Error er) {
				     		  mintimebetweenads=1;
				     	   }
					   }
					   
					   else{
						   mintimebetweenads=1;
					   }

					   // Entries without a priority are skipped entirely; the sort puts them after
					   // all the others.
					   if(entries.get(d).containsKey("priority")){
						   int priorityValue = Integer.parseInt(entries.get(d).get("priority"));
						   String classname=entries.get(d).get("network").toString();
						   Log.d("Test List: ", "priority: "+classname+": "+priorityValue+", index:"+cl_index);
					
						   // ensure AsyncTask class is loaded
						   try {
							   Class.forName("android.os.AsyncTask");
						   }
						   catch (Throwable e) {
							   
						   }
						   try {
									// newInstance needs a public no-argument constructor in the
									// wrapper class.
									classes[cl_index]=Class.forName(PKG_NAME+".AC"+classname);
									class_objects[cl_index]= classes[cl_index].newInstance();
									is_video[cl_index]=0;
									priority_index[cl_index]=priorityValue;
									
									
									// Each branch passes its own config keys to Init. A missing
									// required key makes toString fail on null, the catch below
									// logs it and that network gets no slot.
									if (classname.equals("Chartboost")){
										Class<?>[] cls1 = new Class<?>[]{String.class,String.class,Activity.class};							
										classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("appid").toString(),entries.get(d).get("signature").toString(),activity);	
										cls1 = new Class<?>[]{};
										classes[cl_index].getDeclaredMethod("onStart", cls1).invoke(class_objects[cl_index], null);
										cls1 = new Class<?>[]{ACChartboost.closeAdListener.class};
										// Registering this object routes the wrapper's callbacks
										// to onAdClose and, for the video branches, onVideoEnd.
										classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Heyzap")){
										Class<?>[] cls1 = new Class<?>[]{Activity.class};
										classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], activity);
										cls1 = new Class<?>[]{ACHeyzap.closeAdListener.class};
										classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);	
									}
									else if(classname.equals("Admob")){
											Class<?>[] cls1 = new Class<?>[]{String.class,Activity.class,String.class,String.class};
											String bannerUnitId=entries.get(d).get("bannerunitid");
											classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index],entries.get(d).get("adunitid").toString(), activity,app_package,bannerUnitId);
											cls1 = new Class<?>[]{ACAdmob.closeAdListener.class};
											classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Adcolony")){
											Class<?>[] cls1 = new Class<?>[]{String.class,String.class,Activity.class};
											classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("appid").toString(),entries.get(d).get("zoneid").toString(),activity);

											cls1 = new Class<?>[]{ACAdcolony.closeAdListener.class};
											classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
											
											cls1 = new Class<?>[]{ACAdcolony.videoEndListener.class};
											classes[cl_index].getDeclaredMethod("setvideoEndListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Mopub")){
										Class<?>[] cls1 = new Class<?>[]{String.class,Activity.class,String.class};
										classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("phoneinterstitialid").toString(),activity,entries.get(d).get("bannerid").toString());
										
										cls1 = new Class<?>[]{ACMopub.closeAdListener.class};
										classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Facebookaudience")){
											Class<?>[] cls1 = new Class<?>[]{String.class,Activity.class,String.class};
											String bannerId=entries.get(d).get("banner_id");
											classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("placement_id").toString(),activity,bannerId);
											
											cls1 = new Class<?>[]{ACFacebookaudience.closeAdListener.class};
											classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Unityads")){
										Class<?>[] cls1 = new Class<?>[]{String.class,String.class,Activity.class};							
										classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("gameid").toString(),entries.get(d).get("zoneid").toString(),activity);	
										cls1 = new Class<?>[]{ACUnityads.closeAdListener.class};
										classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);	
										cls1 = new Class<?>[]{ACUnityads.videoEndListener.class};
										classes[cl_index].getDeclaredMethod("setvideoEndListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Appnext")){
										Class<?>[] cls1 = new Class<?>[]{String.class,Activity.class};
										classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("placementid").toString(),activity);
										cls1 = new Class<?>[]{ACAppnext.closeAdListener.class};
										classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
									}
									else if(classname.equals("Amazonads")){
										Class<?>[] cls1 = new Class<?>[]{String.class,Activity.class};
										classes[cl_index].getDeclaredMethod("Init", cls1).invoke(class_objects[cl_index], entries.get(d).get("appkey").toString(),activity);
										cls1 = new Class<?>[]{ACAmazonads.closeAdListener.class};
										classes[cl_index].getDeclaredMethod("setListener", cls1).invoke(class_objects[cl_index], this);
									}
								
									else{
										// An unknown name throws after classes[cl_index] was
										// already set. Because cl_index does not advance, the next
										// successful network overwrites that slot.
										Log.d("Test List: ", "No valid class found");
										throw new Exception("No valid class found");
									}
									
									// A network's priority is recorded only once it has initialised,
									// under its class slot.
									if (priority_counter.get(priorityValue) != null) {
										priority_counter.put(priorityValue, priority_counter.get(priorityValue) + 1);
									} else {
										priority_counter.put(priorityValue, 1);

									}

									// Records the slot under its priority so the search can pick
									// among networks that share one.
									if (priority_indexes.get(priorityValue) != null) {
										priority_indexes.get(priorityValue).add(cl_index);
									} else {
										List<Integer> l =new ArrayList<Integer>();
										l.add(cl_index);
										priority_indexes.put(priorityValue, l);
									}

									// Both start enabled; the search itself disables shared
									// priorities.
									index_disabled.put(cl_index, 0);
									priority_disabled.put(priorityValue, 0);
									
									cl_index++;
									

					 			  } catch (Exception e) {
					 			       Log.d("Test List: ", "exception: ", e);
					 			  }  
				   }
				  }
				   Log.d("Test List: ", "priority_indexes "+priority_indexes.toString());
				   // Zero initialised networks is handled as a failure, which sets init_failed
				   // below.
				   if (cl_index==0) throw new Exception("No network initialised");

		}catch (Exception e) {
           Log.d("Test List: ", "exception last: ", e);
		   // A failure here, or no network initialised, sets init_failed, after which
		   // showInterstitial does nothing.
		   init_failed=true;
		   try {
			   dialog.dismiss();
		   } catch (Exception e2) {
			
		}
		   catch (Error e2) {
				
		}
		}	
		catch (Error e) {
			
		}
	}
	/**
	 * Keeps a future lastadtime if one is set, otherwise uses now. An ad closed at 130 s allows
	 * the next only after 130 s plus mintimebetweenads.
	 */
	@Override
	public void onAdClose() {
		lastadtime = Math.max(System.currentTimeMillis(), lastadtime);
		Log.d("Test List: ", "onAdCloseAdMediator - elapsedSeconds: " +(System.currentTimeMillis() - lastadtime)/1000.0);
		is_ad_showing = false;
		
		// Clearing reward mode on close means an onVideoEnd arriving after the close sends no
		// reward.
		if(rewardmode)
			rewardmode=false;
	}
	@Override
	public void onVideoEnd() {
		// Sends "menuRewardVideo" to whatever caller fields hold. After showVideo these come from
		// an earlier showRewardVideo call, if any.
		if(rewardmode){
			Log.d("Test List: ", "onVideoEnd Admediator "+_caller_object+", "+_caller_method);
			UnityPlayer.UnitySendMessage(_caller_object, _caller_method, "menuRewardVideo");			
		}
	}
	
	public void setLastAdTime() {
		// Places the last ad time 4 s ahead. With mintimebetweenads 1, the next ad is blocked for
		// about 5 s.
		lastadtime = System.currentTimeMillis()+4000;
	}
	/**
	 * Like hideBanner, it acts on slot 0 only and only logs failures.
	 */
	public void showBanner() {
		Class<?>[] cls = new Class<?>[0];
		try{
		classes[0].getDeclaredMethod("showBanner", cls).invoke(class_objects[0], null);	
		}
		catch (Exception e) {
			Log.d("Test List: ", "showBanner exception: "+e.getMessage());
		}
		catch (Error e) {
			
		}
	}
	/**
	 * Records the exit request, checks init_failed and the interval, then starts an AdSearchTask.
	 * The task does the actual selection on a background thread.
	 */
	public void showInterstitial(boolean exit) {
		if(!exitonclose)
			exitonclose=exit;
		
		Log.d("Test List: ", "exitonclose showInterstitial: "+exitonclose);
		try{
		if(!init_failed){
			double elapsedSeconds=0;	
			if(lastadtime!=0){
				elapsedSeconds=(System.currentTimeMillis() - lastadtime)/1000.0;
				Log.d("Test List: ", "elapsedSeconds: "+elapsedSeconds);
			}
			
			// The first ad (lastadtime 0) and a more-apps request skip the interval check. With
			// mintimebetweenads 30 and the last ad 20 s ago, nothing else happens.
			if (lastadtime==0 || elapsedSeconds>mintimebetweenads || moreapps)
			{
				Log.d("Test List: ", "mintimebetweenads "+mintimebetweenads);
				Log.d("Test List: ", "is_ad_showing: "+is_ad_showing);
				// A call made while is_ad_showing is true shows nothing. It clears the flag and
				// restarts the interval from now, so a later call can search again.
				if (!is_ad_showing){
					new AdSearchTask().execute("");
				}
				else{
					is_ad_showing=false;
					lastadtime = System.currentTimeMillis();
					Log.d("Test List: ", "is_ad_showing set to false");
				}
			}
		 }
		}catch (Exception e) {
			
		}catch (Error e) {
			
		}
	}
	/**
	 * moreapps stays set until an ad is shown, so if no ad is found, later calls also bypass the
	 * interval.
	 */
	public void showInterstitialMoreApps() {
		moreapps=true;
		showInterstitial(false);
	}
	
	/**
	 * Stores the reward target before the search starts, because onVideoEnd reads it later.
	 */
	public void showRewardVideo(String call_obj,String call_method) {
		_caller_object=call_obj;
		_caller_method=call_method;
		rewardmode=true;
		showInterstitial(false);
	}
	/**
	 * Reward mode without a new caller.
	 */
	public void showVideo() {
		rewardmode=true;
		showInterstitial(false);
	}
	
	/**
	 * One instance per search. Its fields belong to that search, and every time limit below is
	 * measured from adloadtime, the moment the task was created.
	 */
	private class AdSearchTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the result of the latest isAvailable call, which becomes the task's return string.
		 */
		boolean isAvailable = false;
		final long adloadtime = System.currentTimeMillis();
		Class<?>[] noparams = new Class<?>[]{};
		@Override
		protected String doInBackground(String... params) {
			
			// The labelled loops decide the exit path. A plain break in the for loop restarts the
			// search pass. Break search leaves the search loop, dismisses the dialog and ends the
			// task. Break task ends the task at once and leaves the dialog to the delayed
			// dismiss.
			task: while(true){
			
			try {
				search: while(true){
				try {
					if (exitonclose){
						try{
							// Touching the exit dialog or pressing back dismisses it and finishes
							// the activity.
							activity.runOnUiThread(new Runnable() {
							    public void run() {
							    		// The search passes again while it waits: one exit dialog is enough.
							    		if (exitdialog!=null && exitdialog.isShowing()) return;
							    		exitdialog=new Dialog(activity){
									         @Override
									         public void onBackPressed() {
									        	 exitdialog.dismiss();
									        	 activity.finish();
									         }
									         @Override
									         public boolean onTouchEvent(MotionEvent event) {
									        	 exitdialog.dismiss();
									        	 activity.finish();
									             return true;
									         }
									     };
									     exitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									    
									     exitdialog.show();
									     exitdialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
									             android.view.ViewGroup.LayoutParams.MATCH_PARENT);
									     int resID=activity.getApplicationContext().getResources().getIdentifier("exitdialog", "layout",  activity.getApplicationContext().getPackageName());
									     Log.d("Test List: ", "exitresID: "+resID);

									     exitdialog.setContentView(resID);
							    }
							});
						}catch (Exception e) {
				    		  
				     }
						catch (Error e) {
				    	  
				     } 
					}
					// Each pass re-disables every slot of a shared priority, and the loop below
					// re-enables one at random, so each pass may pick a different member. A
					// priority held by one slot is never disabled.
					for (Map.Entry<Integer, List<Integer>> entry : priority_indexes.entrySet())
					{
					    Integer key = entry.getKey();
					    List<Integer> value = entry.getValue();
					    if(value.size()>1){
					    	priority_disabled.put(key,1);
					    	for(int aa=0;aa<value.size();aa++){
					    		index_disabled.put(value.get(aa),1);
					    	}
					    }
					}	
					
					// Slots past the last network that initialised stay empty.
					for(int i = 0; i < classes.length && classes[i] != null; i++){
						                
						 // priority_index maps a class slot to its priority. index_disabled is
						 // keyed by class slot too.
						 if (priority_disabled.get(priority_index[i]).equals(1)){
							 List<Integer> alladsarray=priority_indexes.get(priority_index[i]);
						                	 
					         boolean all_disabled = true;
					         for (int a=0;a<alladsarray.size();a++){
					        	 
					        	 if (index_disabled.get(alladsarray.get(a)).equals(1)){
						        		
						        	}
						        	else{
						        		 all_disabled = false;
						        	}
					         }
					         // all networks sharing this priority are disabled: enable one at random
							 if (all_disabled){
								 int randomIndex = new Random().nextInt(alladsarray.size());
								 Integer randomeValue=alladsarray.get(randomIndex);
								 Log.d("Test List: ", "randomeValue: "+randomeValue);
								 index_disabled.put(randomeValue,0);
							 }
						 }
						 
						  // Unpicked members of a shared priority are skipped here without any
						  // availability check.
						  if (!index_disabled.get(i).equals(1))  
						  {
										// Asked on every pass, so a network that finishes loading
										// during the search can be shown on a later pass.
										isAvailable = (Boolean) classes[i].getDeclaredMethod("isAvailable", noparams).invoke(class_objects[i], null);	
										double elapsedSeconds = (System.currentTimeMillis() - adloadtime)/1000.0;
										
										// In reward mode only the ACUnityads and ACAdcolony
										// wrappers are considered until the 15 s limit. Every
										// other network is passed over.
										if(!rewardmode || elapsedSeconds > 15 || ( classes[i].getCanonicalName().equals(this.getClass().getPackage().getName()+".ACUnityads" ) )		||  ( classes[i].getCanonicalName().equals(this.getClass().getPackage().getName()+".ACAdcolony" ) )){
										
											Log.d("Test List: ", "moreapps: "+moreapps);
											// Reward and more-apps searches skip the priority
											// hold-back below.
											if (rewardmode || moreapps){
												
											}
							        		else if (isfirsttart){
							        			// Reaching a priority above 2 during the first 10 s
							        			// sleeps 300 ms and restarts the pass before that
							        			// slot is checked. At 4 s with priority 1
							        			// unavailable, priority 3 is never tried.
							        			if (elapsedSeconds<10){
								        			
								        			if (priority_index[i]>2){
								        				Thread.sleep(300);
								        				// restart the search from the top
								        				break;
								        			}
								        		}
											}
							        		else if (elapsedSeconds<3.75){
							        			
							        			if (priority_index[i]>2 && !exitonclose){
							        				Thread.sleep(300);
							        				break;
							        			}
							        		}
							        		
							        		// After 15 s the search ends at the first enabled slot
							        		// it reaches, whether or not an ad is available, and
							        		// dismisses the dialog.
							        		if (elapsedSeconds > 15){
							        			isfirsttart=false;
							        			rewardmode=false;
							        			break search;
							        		}
											// Re-checks the interval against the live lastadtime,
											// which onAdClose or another show may have moved. If
											// it is too soon, the task ends without showing.
											if (((System.currentTimeMillis() - lastadtime)/1000.0) < mintimebetweenads && !moreapps){
												break task;
											}
												
											Log.d("Test List: ", "PR "+priority_index[i]+" ( "+classes[i].getCanonicalName()+" )  isAvailable: "+isAvailable);
									        Log.d("Test List: ", "Time: "+elapsedSeconds);
										if (isAvailable){
											boolean show_ad=true;
											// An available ad from this wrapper is not shown once
											// its static load time is 29 minutes (1740 s) or more
											// in the past. It is re-cached instead and the search
											// goes on.
											if (classes[i].getCanonicalName().equals(this.getClass().getPackage().getName()+".ACFacebookaudience")){
												double fb_elapsedSeconds=(System.currentTimeMillis()  -ACFacebookaudience.fb_ad_loadtime)/1000.0;
												Log.d("Test List: ", "fb_elapsedSeconds: "+fb_elapsedSeconds);
												if(fb_elapsedSeconds>=(29*60)){
													
													show_ad=false;
													classes[i].getDeclaredMethod("cacheInterstitial", noparams).invoke(class_objects[i], null);
													
												}
											}
											
											
											if (show_ad)
											{
												// Reset before use, so lastadtime below becomes the
												// current time.
												extrawaittime=0;
												is_ad_showing = true;
												// Reward mode calls showRewarded instead of
												// showInterstitial on the same wrapper.
												if (rewardmode){
													classes[i].getDeclaredMethod("showRewarded", noparams).invoke(class_objects[i], null);	
												}
												else{
													classes[i].getDeclaredMethod("showInterstitial", noparams).invoke(class_objects[i], null);	
												}
												
												// Dismisses the loading dialog 2 s after the show
												// call, on the UI thread.
												activity.runOnUiThread(new Runnable() {
												    public void run() {			
												    	final Handler handler = new Handler();
												    	handler.postDelayed(new Runnable() {
												    	  @Override
												    	  public void run() {
												    	     try { 	
												    	       	   dialog.dismiss();
												    		  } catch(Exception e) {
												    		    
												    		  } catch(Error e) {
												    		    
												    		  }
												    	  }
												    	}, 2000);
											
												    }
												});
												// Clears the bypass, records the show time and ends
												// first-start behaviour, then ends the task. The
												// dialog is left to the 2 s dismiss.
												moreapps=false;
												lastadtime = System.currentTimeMillis()+extrawaittime;
												Log.d("Test List: ", "Ad loaded in seconds: "+elapsedSeconds);
												isfirsttart=false;
												break task;
											}
										}
										else{
											
											// An unavailable network is asked to cache an
											// interstitial, except the wrapper matched here, which
											// is re-cached only by the age check above.
											if (!classes[i].getCanonicalName().equals(this.getClass().getPackage().getName()+".ACFacebookaudience")){
												classes[i].getDeclaredMethod("cacheInterstitial", noparams).invoke(class_objects[i], null);
												Log.d("Test List: ", "cacheInterstitial");
											}
										}
										}
						  }
					}
				
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Test List: ", "Exception: "+e.getMessage());
				}
				}
			 
			} catch (Exception e) {
				Thread.interrupted();
				continue;
			}
			
			// Reached only through break search, i.e. the 15 s timeout.
			try{
				dialog.dismiss();				
		  	} catch(Exception e) {
		  		
		  	} catch(Error e) {
		  		
		  	}
			break;
			}
		  	
			// Reports whether the last network checked was available; onPostExecute ignores the
			// result.
			return(isAvailable?"firstad_ok":"firstad_not_ok"); 
		}
		
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(String result) {
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
	}
	
	
}
