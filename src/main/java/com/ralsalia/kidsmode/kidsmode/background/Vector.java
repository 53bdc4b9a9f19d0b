/*
 * Holds a three-component vector and returns, in degrees, the angle between it and each axis as
 * acos(component / length). For example, (0, 0, 9.8) gives 0° for z and 90° for x and y. A zero
 * vector gives 0/0 and so NaN.
 */
package com.ralsalia.kidsmode.kidsmode.background;

public class Vector {
    float Vx, Vy, Vz;
    Vector(float x, float y, float z){
        this.Vx=x;
        this.Vy=y;
        this.Vz=z;
    }

    public float getXAngle(){
        return getAngle(Vx);
    }
    public float getYAngle(){
        return getAngle(Vy);
    }
    public float getZAngle(){
        return getAngle(Vz);
    }

    private float getAngle(float v){
        double
        module=Math.sqrt(Vx*Vx+Vy*Vy+Vz*Vz);
        return (float)
            Math.toDegrees(Math.acos(v/module));

    }
}
