package com.dranotec.bolt;

// Keeps two objects, or an object and a point, at a set distance by pushing
// or pulling them.
public final class DistanceConstraint extends BoltObject {
    private HitType anchorType;
    private TransferMode mode;
    public boolean enabled;
    public ResponseTarget moveResponse;
    public ResponseTarget velocityResponse;
    
    // Used when the constraint is between two objects.
    public DrawableObject firstObject;
    public DrawableObject secondObject;

    // The distance to keep the objects or point...
    public float restLength;
    
    // A measure of how much the distance diff will affect movement.
    public float strength;
    
    // Scale of each response; halved when both objects respond.
    public float moveShare;
    public float velocityShare;

    // Point used when the constraint is anchored to a point instead of a second object.
    public Location anchorPoint;

    public DistanceConstraint(String name, TransferMode mode, ResponseTarget moveResponse, ResponseTarget velocityResponse, DrawableObject firstObject, DrawableObject secondObject) {
        super(name);
        this.mode = mode;
        this.moveResponse = moveResponse;
        this.velocityResponse = velocityResponse;
        this.enabled = true;
        
        this.firstObject = firstObject;
        this.secondObject = secondObject;
        this.anchorType = HitType.OBJECT;
        if (firstObject != null && secondObject != null) {
            // The rest length is the sum of half the average sizes. For example, sizes 10 and 20
            // give 15. Without both objects it stays 0.
            restLength = (firstObject.getAverageSize()*0.5f) + (secondObject.getAverageSize()*0.5f);
        }
        strength = 1.0f;
        moveShare = 1.0f;
        velocityShare = 1.0f;
    }

    // Check if the above distances are exceeded.
    @Override
    final public void step(final float time) {
        if (!enabled) {
            return;
        }
        // A missing object makes the step return before super.step runs.
        if (firstObject == null || (anchorType == HitType.OBJECT && secondObject == null)) {
            return;
        }
        
        // Find the distance between the two objects or point.
        float distance;
        if (anchorType == HitType.OBJECT) {
            distance = MathUtil.distance(firstObject.position.getX(), firstObject.position.getY(), secondObject.position.getX(), secondObject.position.getY());
        } else {
            distance = MathUtil.distance(firstObject.position.getX(), firstObject.position.getY(), anchorPoint.getX(), anchorPoint.getY());
        }
        // A zero distance is replaced with 1 so that per below never divides by zero.
        if (distance == 0.0f) distance = 1.0f;


        boolean applies = false;
        float forceScale = 0.0f;
        // PUSH acts only when closer than restLength, PULL only when farther, and EXACT always.
        // Any other mode does nothing.
        if (mode == TransferMode.PUSH) {
            applies = distance < restLength;
            forceScale = 1.0f;
        } else if (mode == TransferMode.PULL) {
            applies = distance > restLength;
            forceScale = 1.0f;
        } else if (mode == TransferMode.EXACT) {
            applies = true;
            forceScale = 1.0f;
        }
        if (!applies) {
            super.step(time);
            return;
        }

        float diffx;
        float diffy;
        
        // Find the differentials.
        if (anchorType == HitType.OBJECT) {
            diffx = (firstObject.position.getX() - secondObject.position.getX());
            diffy = (firstObject.position.getY() - secondObject.position.getY());
        } else {
            diffx = (firstObject.position.getX() - anchorPoint.getX());
            diffy = (firstObject.position.getY() - anchorPoint.getY());
        }

        // Get the diffs as a percentage of the total 
        final float diffr = distance - restLength;
        // For example, distance 20 with rest 15 gives per 0.25. A diff of (20,0) then gives fx 5.
        final float per = diffr / distance;

        diffx = diffx * strength;
        diffy = diffy * strength;

        final float fx = diffx * per * forceScale;
        final float fy = diffy * per * forceScale;

        // Set the forces if there is to be a response here.
        if (velocityResponse != ResponseTarget.NONE) {
            float share = velocityShare;
            if (velocityResponse == ResponseTarget.BOTH) share /= 2.0f;
            if (velocityResponse == ResponseTarget.FIRST || velocityResponse == ResponseTarget.BOTH) {
                MathUtil.cross(new Vec3(-fx,-fy),new Vec3(firstObject.position.velocity.getX(), firstObject.position.velocity.getY()));
                // The correction is added to the current velocity.
                firstObject.position.velocity.setXY(firstObject.position.velocity.getX() - fx * share, firstObject.position.velocity.getY() - fy * share);
            }
            if (velocityResponse == ResponseTarget.SECOND || velocityResponse == ResponseTarget.BOTH) {
                MathUtil.cross(new Vec3(fx,fy),new Vec3(secondObject.position.velocity.getX(), secondObject.position.velocity.getY()));
                secondObject.position.velocity.setXY(secondObject.position.velocity.getX() + fx * share, secondObject.position.velocity.getY() + fy * share);
            }
        }

        // If there is to be a movement here...
        if (moveResponse != ResponseTarget.NONE) {
            float share = moveShare;
            // With BOTH, each object gets half the share. In the example above each moves 2.5,
            // closing the 5-unit gap.
            if (moveResponse == ResponseTarget.BOTH) share /= 2.0f;
            if (moveResponse == ResponseTarget.FIRST || moveResponse == ResponseTarget.BOTH) {
                // Move the first object to correct the distance.
                firstObject.position.translate(-fx * share,-fy * share, 0.0f);
            }
            if (moveResponse == ResponseTarget.SECOND || moveResponse == ResponseTarget.BOTH) {
                // Move the second object to correct the distance.
                secondObject.position.translate(fx * share,fy * share, 0.0f);
            }
        }

        // The base step runs on both paths, whether or not a correction was applied.
        super.step(time);
    }
}
