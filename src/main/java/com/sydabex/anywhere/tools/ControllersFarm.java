package com.sydabex.anywhere.tools;

import android.util.Log;

import com.sydabex.anywhere.controllers.IController;

import java.util.Hashtable;

/**
 * The Class ControllersFarm.
 */
public final class ControllersFarm
{
    
    /**
     * The Instance handler :
     * - mInstances : Instances Hashtable
     * - mInstancesToken : Instances creation Thread token.
     */
    private static Hashtable<Class<?extends IController>, IController> mInstances =
            new Hashtable<Class<?extends IController>, IController>();
    /**
     * Creation lock. A string literal is interned, so every caller synchronizes on the same
     * object.
     */
    private final static String mInstancesToken = "mInstancesToken";
    
    /** The TAG. */
    private final static String TAG = ControllersFarm.class.getSimpleName();
    
    /**
     * getInstance() static method allows to retrieve instances of existing controllers.
     * 
     * @param iController
     *            the Controller's class.
     * @return the instance of iController's class
     *         If is not already create, then register it so it could be return
     *         in following calls.
     */
    public static IController getInstance(
            Class<?extends IController> iController)
    {
        try 
        {
            if (mInstances == null)
            {
                mInstances =
                        new Hashtable<Class<?extends IController>, IController>();
            }
            // Hashtable methods are synchronized themselves, so lookups of an already registered
            // class skip the lock.
            if (mInstances.containsKey(iController) == false)
            {
                synchronized (mInstancesToken)
                {
                    // Checked again under the lock, so a thread that waited here reuses the
                    // instance stored by the thread ahead of it instead of creating another.
                    if (mInstances.containsKey(iController) == false)
                    {
                        IController oNewController;
                        // This needs a public no-argument constructor. Any failure here, or a null
                        // class, ends in the catch below, and the caller gets null.
                        oNewController = iController.newInstance();
                        mInstances.put(iController, oNewController);
                        return oNewController;
                    }
                    else
                    {
                        IController oExistingController =
                                mInstances.get(iController);
                        return oExistingController;
                    }
                }
            }
            else
            {
                IController oExistingController = mInstances.get(iController);
                return oExistingController;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "" + e );
            return null;
        }
    }
}
