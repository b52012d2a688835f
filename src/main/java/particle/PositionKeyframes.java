/*
 * Parses LK-Position keyframes from XML and computes a 2D offset along them for a given time.
 * parseKeyframes returns them sorted by time. The constructor pairs that list with a template
 * position. getCurrentPosition2 finds the keyframes around the time and interpolates between them
 * linearly or along a cubic Bezier. Each call builds a new Position3 from the template and
 * translates that, leaving the template itself untouched.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PositionKeyframes
{
	/**
	 * By use in getCurrentPosition2, controlX1/controlY1 (C1/C2) are the anchor point,
	 * controlX2/controlY2 (X2/Y2) are the outgoing control point, and pointX/pointY (X/Y) act as
	 * the incoming control point of the next segment.
	 */
	public static class PositionKeyframe
	{
		public float time = 0;
		public float controlX1 = 0;
		public float controlY1 = 0;
		public float pointX = 0;
		public float pointY = 0;
		public float controlX2 = 0;
		public float controlY2 = 0;
	}
	
	/**
	 * Reads every LK-Position element below data, and any missing attribute stays 0.
	 * Collections.sort is stable, so keyframes with equal times keep their document order.
	 */
	public static ArrayList parseKeyframes(Element data)
	{
		ArrayList result = new ArrayList();
		
        NodeList nodeList =  data.getElementsByTagName("LK-Position");
        for (int i=0; i<nodeList.getLength();i++) 
        {
        	Element element = (Element) nodeList.item(i);
        	
        	PositionKeyframe keyframe = new PositionKeyframe();

        	String rawValue = element.getAttribute("Pos");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.time = Float.parseFloat(rawValue);
        	}
        	
        	rawValue = element.getAttribute("C1");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.controlX1 = Float.parseFloat(rawValue);
        	}
        	
        	rawValue = element.getAttribute("C2");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.controlY1 = Float.parseFloat(rawValue);
        	}
        	
        	rawValue = element.getAttribute("X");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.pointX = Float.parseFloat(rawValue);
        	}
        	
        	rawValue = element.getAttribute("Y");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.pointY = Float.parseFloat(rawValue);
        	}
        	
        	rawValue = element.getAttribute("X2");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.controlX2 = Float.parseFloat(rawValue);
        	}
        	
        	rawValue = element.getAttribute("Y2");
        	if (!TextUtils.isEmpty(rawValue)) {
        		keyframe.controlY2 = Float.parseFloat(rawValue);
        	}
        	        	
        	result.add(keyframe);
        }
        
        Collections.sort(result, new Comparator()
        {
			public int compare(Object o1, Object o2)
			{
				final PositionKeyframe f1 = (PositionKeyframe) o1;
				final PositionKeyframe f2 = (PositionKeyframe) o2;
				if (f1.time < f2.time)
				{
					return -1;
				}
				else if (f1.time > f2.time)
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}        	
        });
        
        return result;
	}
	
	public final void log(String format, Object...args)
	{
	}
	
	public PositionKeyframes(Position3 position, ArrayList keyframes)
	{
		this.positionTemplate = position;
		this.keyframes = keyframes;
	}
	
	/**
	 * With no keyframes it returns the template position; with one, that keyframe's anchor offset
	 * is applied whatever the time.
	 */
	public Position3 getCurrentPosition2(float time)
	{
		Position3 newPosition = null;
		
		if (keyframes.size() == 0)
		{
			log("getCurrentPosition(%f), no keyframe case", time);
			
			newPosition = new Position3(positionTemplate);
		}
		else if (1 == keyframes.size())
		{
			log("getCurrentPosition(%f), single keyframe case", time);
			
			PositionKeyframe k1 = (PositionKeyframe) keyframes.get(0);			
			float translateX = k1.controlX1;
			float translateY = k1.controlY1;

			newPosition = new Position3(positionTemplate);
			newPosition.translate(translateX, translateY, 0);
		}
		else
		{
			int index;
			PositionKeyframe prev = null;
			PositionKeyframe next = null;

			// Stops at the first keyframe whose time is at or past the given time, with prev set
			// to the one before it. If the time is past every keyframe, the loop runs out with
			// prev and next both on the last keyframe.
			for (index = 0; index < keyframes.size(); index++)
			{
				next = (PositionKeyframe) keyframes.get(index);
				if (time <= next.time)
				{
					break;
				}
				prev = next;
			}
			
			// Covers three cases: time at or before the first keyframe (prev is null), time
			// exactly on a keyframe, and time after the last one. For times 0, 1, 2: t=1 uses
			// keyframe 1 directly, and t=5 uses keyframe 2.
			if (null == prev || next.time <= time)
			{				
				float translateX = next.controlX1;
				float translateY = next.controlY1;
				
				newPosition = new Position3(positionTemplate);
				newPosition.translate(translateX, translateY, 0);
				
				log("getCurrentPosition(%f), boundary keyframe case (%f, %f, %f)",
					time, newPosition.posX, newPosition.posY, newPosition.posZ);
			}
			else
			{
				// Here prev.time < time < next.time, so duration is positive. For times 1 and 2
				// and t=1.5, dd is 0.5.
				float duration = next.time - prev.time;
				float dd = (time - prev.time) / duration;
				
				float p1X = prev.controlX1;
				float p1Y = prev.controlY1;
				float p2X = next.controlX1;
				float p2Y = next.controlY1;
				
				float c1X = prev.controlX2;
				float c1Y = prev.controlY2;
				float c2X = next.pointX;
				float c2Y = next.pointY;
				
				// When all four control values are zero the segment is a straight line. For
				// example, p1X 0, p2X 10 and dd 0.25 give 2.5.
				if (c1X == 0 && c1Y == 0 && c2X == 0 && c2Y == 0)
				{
					float translateX = p1X + dd * (p2X - p1X);
					float translateY = p1Y + dd * (p2Y - p1Y);
					
					newPosition = new Position3(positionTemplate);
					newPosition.translate(translateX, translateY, 0);
					
					log("getCurrentPosition(%f), line case (%f): (%f, %f, %f)",
						time, prev.time, newPosition.posX, newPosition.posY, newPosition.posZ);
				}
				else
				{
					// Cubic Bezier between the two keyframes
					float elapsed = dd;
					
					float r = 1 - elapsed;
					
					// Bernstein weights that sum to 1. At dd 0 the result is exactly p1, and at dd
					// 1 it is exactly p2.
					float f1 = r * r * r;
					float f2 = 3 * elapsed * r * r;
					float f3 = 3 * elapsed * elapsed * r;
					float f4 = elapsed * elapsed * elapsed;
					
					float translateX = f1 * p1X + f2 * c1X + f3 * c2X + f4 * p2X;
					float translateY = f1 * p1Y + f2 * c1Y + f3 * c2Y + f4 * p2Y;
					
					newPosition = new Position3(positionTemplate);
					newPosition.translate(translateX, translateY, 0);
					
					log("getCurrentPosition(%f), curve case (%f): (%f, %f, %f)",
						time, prev.time, newPosition.posX, newPosition.posY, newPosition.posZ);
				}
			}
		}
		
		return newPosition;
	}
	
	/**
	 * Kept as given, not copied; the keyframe list is read on every call, so it must stay sorted
	 * by time.
	 */
	public Position3 positionTemplate;
	public ArrayList keyframes;
}
