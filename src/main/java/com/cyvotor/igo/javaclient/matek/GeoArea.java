/*
 * Tracks how far a set of locations spreads out from a first location. Each location is turned
 * into Cartesian x, y, z on a sphere, and the largest straight-line distance from the origin seen
 * so far is kept as the radius.
 */
package com.cyvotor.igo.javaclient.matek;

import android.location.Location;

public class GeoArea {
    private Location origo=null;
    private float[] metric_origo=null;
    private static double metric_R=6.3661977236758135E06;
    private float maxDistance;

    /**
     * Returns {x, y, z} on a sphere whose radius is metric_R plus the altitude; latitude 0 and
     * longitude 0 at altitude 0 give {metric_R, 0, 0}. The results are floats, so near 6.4e6 they
     * step by 0.5.
     */
    public static float[] getMetricLocation(Location where)
    {
        float[] result=new float[3];
        double alt=metric_R+where.getAltitude();
        double lat=where.getLatitude()*Math.PI/180.0;
        double rxy=alt*Math.cos(lat);
        result[2]=(float)(alt*Math.sin(lat));
        lat=where.getLongitude()*Math.PI/180.0;
        result[0]=(float)(rxy*Math.cos(lat));
        result[1]=(float)(rxy*Math.sin(lat));
        return result;
    }
    /**
     * Gives the straight chord length between two points, not the distance along the surface.
     */
    public static float metricLocationDiff(float[] metrixLocation_a,float[] metrixLocation_b)
    {
        float diff_x=metrixLocation_a[0]-metrixLocation_b[0];
        float diff_y=metrixLocation_a[1]-metrixLocation_b[1];
        float diff_z=metrixLocation_a[2]-metrixLocation_b[2];        
        return (float)Math.sqrt(diff_x*diff_x+diff_y*diff_y+diff_z*diff_z);
    }
    
    public GeoArea(final Location originLocation)
    {
        this.origo=originLocation;
        if(this.origo!=null)
            metric_origo=getMetricLocation(this.origo);
        this.maxDistance=0;
    }
    /**
     * The first non-null location becomes the origin and leaves the radius at 0. A null location
     * is ignored, and so is every location that comes before the origin is set.
     */
    public void extend(final Location where)
    {
        if(origo==null)
        {
            origo=where;
            if(origo!=null)
                metric_origo=getMetricLocation(origo);
        }
        else
        {
            if(where!=null)
            {
                float[] metric_where=getMetricLocation(where);
                float actualDist=metricLocationDiff(metric_where,metric_origo);
                maxDistance=(float)Math.max(maxDistance, actualDist);
            }
        }
    }
    public double metricRadius()
    {
        return maxDistance;
    }

}
