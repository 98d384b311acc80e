package fentario.android.sys;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

import fentario.android.asyntask.vm.PhoneGetInfoTask;
import fentario.android.log.MoLog;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;

public class GPSProxy2
{
	private static GPSProxy2 gInstance;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int MIN_UPDATE_TIME = 1000 * 6;
	private static final int MIN_UPDATE_DISTANCE = 50;
	private ArrayList<PhoneGetInfoTask> fTasks;
	private Updater fUpdater; 
	private String fCurrProvider; 
	private Location fLastKnowLocation;
	private GPSProxy2()
	{
		fTasks = new ArrayList<PhoneGetInfoTask>();
		fUpdater = null;
		fCurrProvider = null;
		fLastKnowLocation = null;
	}
	
	public static GPSProxy2 GetInstance()
	{
		if(gInstance == null)
		{
			gInstance = new GPSProxy2();
		}
		return gInstance;
	}
	
	public void AddTask(PhoneGetInfoTask tsk)
	{
		synchronized(fTasks)
		{
			if(fLastKnowLocation != null)
			{
				if((System.currentTimeMillis() - fLastKnowLocation.getTime()) < TWO_MINUTES)
				{
					fireTask(fLastKnowLocation,tsk);
				}
				else if((fUpdater != null) && (fCurrProvider != null))
				{
					LocationManager mgr = ServiceProxy.getLocationService();
					Location _l = mgr.getLastKnownLocation(fCurrProvider);
					if(isBetterLocation(_l,fLastKnowLocation))
					{
						MoLog.i("GPSProxy2","location changed 2");
						fLastKnowLocation = _l;
					}
					fireTask(fLastKnowLocation,tsk);
				}
				else if(!fTasks.contains(tsk))
				{
					fTasks.add(tsk);
				}
			}
			else
			{
				if(!fTasks.contains(tsk))
				{
					fTasks.add(tsk);
				}
			}
			
			if(fUpdater == null)
			{
				LocationManager mgr = ServiceProxy.getLocationService();
				String provider = getBestProvider(mgr);
				if(provider != null)
				{
					MoLog.i("GPSProxy2",provider);
					Location _l = mgr.getLastKnownLocation(provider);
					if(isBetterLocation(_l,fLastKnowLocation))
					{
						MoLog.i("GPSProxy2","location changed 3");
						fLastKnowLocation = _l;
					}
					Updater _up = new Updater();
					// on the main looper: the script threads that ask prepare a looper but never loop it
					mgr.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, _up, android.os.Looper.getMainLooper());
					fUpdater = _up;
					fCurrProvider = provider;
				}
			}
		}
	}
	
	private String getBestProvider(LocationManager mgr)
	{
		Criteria criteria = new Criteria(); 
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		
		return mgr.getBestProvider(criteria, true);
	}
	
	protected boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
		boolean result = false;
	    if (currentBestLocation == null) 
	    {
	        result =  true;
	    } 
	    else if (location == null)
	    {
	        result = false;
	    }
	    else
	    {
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
			
			if (isSignificantlyNewer) 
			{
				result =  true;
			}
			else if(isSignificantlyOlder)
			{
				result = false;
			}
			else
			{
			
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
				        currentBestLocation.getProvider());
				
				if (isMoreAccurate)
				{
				    result =  true;
				} 
				else if (isNewer && !isLessAccurate) 
				{
				    result =  true;
				} 
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
				{
				    result =  true;
				}
			}
	    }
	    
	    return result;
	}
	
	/** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) 
    {
        if (provider1 == null) 
        {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
	
	private void fireTask(Location data,PhoneGetInfoTask tsk)
	{
		MoArray array=new MoArray();
		array.setKeyValue("type", "gps");
		array.setKeyValue("latitude", Double.toString(data.getLatitude()));
		array.setKeyValue("longitude", Double.toString(data.getLongitude()));
		array.setKeyValue("altitude", Double.toString(data.getAltitude()));
		array.setKeyValue("direction", Double.toString(data.getBearing()));
		array.setKeyValue("speed", Float.toString(data.getSpeed()));
		if(tsk.isArrayMode()){
			tsk.setObject(array);
		}else{
			try{
				tsk.setString(array.toStr());
				array.clear();
			}catch(ArrayDTMismatch e){
				MoLog.e("[GPSProxy]", e.toString());
			}
			
		}
		tsk.perform();
		tsk.clear();
	}
	
	class Updater implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location) 
		{
			if (isBetterLocation(location, fLastKnowLocation))
			{
				MoLog.i("GPSProxy2","location changed");
				synchronized(fTasks)
				{
					fLastKnowLocation = location; 
					
					if(fTasks.size() > 0)
					{
						for(int i = 0; i < fTasks.size(); i++)
						{
							fireTask(location,fTasks.get(i));
						}
						fTasks.clear();
					}
					else if(fUpdater != null)
					{
						LocationManager mgr = ServiceProxy.getLocationService();
						mgr.removeUpdates(fUpdater);
						fUpdater = null;
						fCurrProvider = null;
					}
					else
					{
						LocationManager mgr = ServiceProxy.getLocationService();
						mgr.removeUpdates(this);
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			if((fCurrProvider != null) && (fCurrProvider.equals(provider)))
			{
				synchronized(fTasks)
				{
					if(fUpdater != null)
					{
						LocationManager mgr = ServiceProxy.getLocationService();
						mgr.removeUpdates(fUpdater);
						fUpdater = null;
						
						String _pvd = getBestProvider(mgr);
						MoLog.i("GPSProxy2",provider);
						if ((fTasks.size() > 0) && (_pvd != null))
						{
							Updater _up = new Updater();
							mgr.requestLocationUpdates(_pvd, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, _up);
							fUpdater = _up;
							fCurrProvider = _pvd;
						}
						else
						{
							fCurrProvider = null;
						}
					}
				}
			}
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			if(provider.equals(LocationManager.GPS_PROVIDER))
			{
				synchronized(fTasks)
				{
					if(fUpdater != null)
					{
						LocationManager mgr = ServiceProxy.getLocationService();
						mgr.removeUpdates(fUpdater);
						mgr.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, fUpdater);
						fCurrProvider = provider;
					}
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			
		}
	}
}
