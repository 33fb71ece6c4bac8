/*
 * Wraps an ad loader class that is looked up by name at runtime, so this code runs whether or not
 * that class is present. The constructor creates the instance and caches a Method for each
 * operation, and each public method forwards its call through reflection. If lookup or
 * construction fails, customAdLoader stays null, every call does nothing and the getters return
 * null. Any exception from a forwarded call is printed and swallowed.
 */
package com.lantelor.supervpn;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public class AdLoader {

    /**
     * Null means the wrapped loader could not be created; every public method checks this first.
     */
    Object customAdLoader;
    Method loadAdMethod;
    Method destroyAdMethod;
    Method getAdViewMethod;
    Method enableMethod;
    Method disableMethod;
    Method showMethod;
    Method hideMethod;
    Method resetMethod;
    Method attachToMethod;
    Method getContainerMethod;
    Method getCurrentContainerMethod;

    /**
     * The view is passed to a constructor declared with ViewGroup. newInstance therefore throws
     * IllegalArgumentException unless view is actually a ViewGroup, and the wrapper then does
     * nothing.
     */
    public AdLoader(View view, String apiKey, String slotId){

        try {
            Class customAdLoaderClass = Class.forName("com.mopub.superad.SmartAdLoader");

            customAdLoader = customAdLoaderClass.getConstructor(new Class[]{
                    ViewGroup.class, String.class, String.class
            }).newInstance(view,apiKey,slotId);

            // If a getMethod call below throws, customAdLoader is already set but the later Method
            // fields stay null. Calling one of those methods then throws NullPointerException
            // inside its try, which is printed and ignored.
            loadAdMethod = customAdLoader.getClass().getMethod("loadAd");


            destroyAdMethod = customAdLoader.getClass().getMethod("destroyAd");

            getAdViewMethod = customAdLoader.getClass().getMethod("getAdView");

            enableMethod = customAdLoader.getClass().getMethod("enable");

            disableMethod = customAdLoader.getClass().getMethod("disable");

            showMethod = customAdLoader.getClass().getMethod("show");

            hideMethod = customAdLoader.getClass().getMethod("hide");

            // Looked up with the boxed Boolean type, so it matches only a target method declared
            // with a Boolean parameter, not one declared with boolean.
            resetMethod = customAdLoader.getClass().getMethod("reset", Boolean.class);

            attachToMethod = customAdLoader.getClass().getMethod("attachTo", View.class);

            getContainerMethod = customAdLoader.getClass().getMethod("getContainer");

            getCurrentContainerMethod = customAdLoader.getClass().getMethod("getCurrentContainer");


        }  catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * invoke wraps exceptions thrown by the target in InvocationTargetException, so errors from
     * the ad code are also caught here.
     */
    public void loadAd(){
        if(customAdLoader!=null){
            try {
                loadAdMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void destroyAd(){
        if(customAdLoader!=null){
            try {
                destroyAdMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void show(){
        if(customAdLoader!=null){
            try {
                showMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void hide(){
        if(customAdLoader!=null){
            try {
                hideMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * testMode is forwarded as it is, so a null Boolean reaches the target unchanged.
     */
    public void reset(Boolean testMode){
        if(customAdLoader!=null){
            try {
                resetMethod.invoke(customAdLoader, testMode);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void attachTo(View v){
        if(customAdLoader!=null){
            try {
                attachToMethod.invoke(customAdLoader, v);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns null both when the loader is absent and when the reflective call fails. A target
     * result that is not a View makes the cast throw ClassCastException, which is also caught.
     */
    public View getContainer(){
        if(customAdLoader!=null){
            try {
                return (View) getContainerMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }
    public View getCurrentContainer(){
        if(customAdLoader!=null){
            try {
                return (View) getCurrentContainerMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }
    public View getAdView(){
        if(customAdLoader!=null){
            try {
                return (View) getAdViewMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public void enable(){
        if(customAdLoader!=null){
            try {
                enableMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void disable(){
        if(customAdLoader!=null){
            try {
                disableMethod.invoke(customAdLoader);
            }  catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
