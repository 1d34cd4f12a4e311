/*
 * Draws the title logo and, when a GLSL program built from the inline sources compiles cleanly,
 * draws it a second time through that program so its colors cycle in hue over time. init has to
 * run before render. It joins the line arrays into sources, compiles them, and sets the shared
 * failure flag on a compile failure, an error or warning in the log, or an exception. render
 * always draws the plain sprite, then checks that flag to decide whether to add the shader pass,
 * setting the hue offset uniform from the object's elapsed value.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Renderer;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.LogLevel;

import java.io.PrintWriter;
import java.io.StringWriter;

/**Uses shaders to make the logo shimmer.*/
public final class ShimmerLogo extends DrawableObject {
	/**
	 * Static, so one failure disables the shader pass for every logo instance, not just this one;
	 * nothing in this class sets it back to false.
	 */
	private static boolean shaderFailed = false;
	/**
	 * Built in init and null until then; render uses it only while shaderFailed is false.
	 */
	private ShaderProgram shader;
	
	/**
	 * Filled in init by joining vertexShaderLines with a newline after each line.
	 */
	private String vertexSource;
	/**
	 * Pass-through vertex stage: copies color and texture coordinate to the varyings and
	 * transforms the position by u_projTrans.
	 */
	private String[] vertexShaderLines = {"attribute vec4 a_color;",
	                              "attribute vec3 a_position;", 
	                              "attribute vec2 a_texCoord0;",
	                               
	                              "uniform mat4 u_projTrans;", 
	                               
	                              "varying vec4 v_color;", 
	                              "varying vec2 v_texCoord0;",
	                               
	                              "void main() {", 
	                              "	v_color = a_color;", 
	                              "	v_texCoord0 = a_texCoord0;", 
	                              "	gl_Position = u_projTrans * vec4(a_position, 1.0);", 
	                              "}"};
	/**
	 * Filled in init the same way as vertexSource.
	 */
	private String fragmentSource;
	/**
	 * Converts each texel to hue, saturation and lightness with alpha kept, adds offset to hue,
	 * wraps hue into 0 to 1 and converts back; for pure red (1,0,0), max 1 and min 0 give
	 * lightness 0.5, saturation 1 and hue 0, and an offset of 0.65 turns it into roughly (0, 0.1,
	 * 1).
	 */
	private String[] fragmentShaderLines= {"vec4 RGBAToHSLA(vec4 my_in) {", //Properly converts to HSL, but leaves alpha alone.
	                               "	float maximum = max(my_in.r, my_in.g);", 
	                               "	maximum = max(maximum, my_in.b);", 
	                               "	float minimum = min(my_in.r, my_in.g);", 
	                               "	minimum = min(minimum, my_in.b);", 
	                               "	vec4 my_out;", 
	                               "	my_out[0] = (maximum + minimum) / 2.0;", 
	                               "	my_out[1] = my_out[0];", 
	                               "	my_out[2] = my_out[0];", 
	                               "	my_out[3] = my_in.a;", 
	                               "	if(maximum == minimum) {", 
	                               "		my_out[0] = my_out[1] = 0.0;", 
	                               "	} else {", 
	                               "		float d = maximum - minimum;", 
	                               "		my_out[1] = my_out[2] > 0.5 ? d / (2.0 - maximum - minimum) : d / (maximum + minimum);", 
	                               "		if(maximum == my_in.r) my_out[0] = (my_in.g - my_in.b) / d + (my_in.g < my_in.b ? 6.0 : 0.0);", 
	                               "		if(maximum == my_in.g) my_out[0] = (my_in.b - my_in.r) / d + 2.0;", 
	                               "		if(maximum == my_in.b) my_out[0] = (my_in.r - my_in.g) / d + 4.0;", 
	                               "		my_out[0] /= 6.0;", 
	                               "	}", 
	                               "	return my_out;", 
	                               "}", 
	                               "float hueToRGB(float p, float q, float t) {", 
	                               "	if(t < 0.0) t += 1.0;", 
	                               "	if(t > 1.0) t -= 1.0;", 
	                               "	if(t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;", 
	                               "	if(t < .5) return q;", 
	                               "	if(t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;", 
	                               "	return p;", 
	                               "}", 
	                               "vec4 HSLAToRGBA(vec4 my_in) {", 
	                               "	vec4 my_out;", 
	                               "	my_out.a = my_in.a;", 
	                               "	if(my_in[1] == 0.0) {", 
	                               "		my_out.r = my_out.g = my_out.b = my_in[2];", 
	                               "	} else {", 
	                               "		float q = my_in[2] < 0.5 ? my_in[2] * (1.0 + my_in[1]) : my_in[2] + my_in[1] - my_in[2] * my_in[1];", 
	                               "		float p = 2.0 * my_in[2] - q;", 
	                               "		my_out.r = hueToRGB(p, q, my_in[0] + 1.0 / 3.0);", 
	                               "		my_out.g = hueToRGB(p, q, my_in[0]);", 
	                               "		my_out.b = hueToRGB(p, q, my_in[0] - 1.0 / 3.0);",
	                               "	}", 
	                               "	return my_out;", 
	                               "}", 
	                               "varying vec4 v_color;", 
	                               "varying vec2 v_texCoord0;", 
	                               "uniform sampler2D tex;", 
	                               "uniform float offset;",
	                               "void main() {", 
	                               "	vec4 color = texture2D(tex, v_texCoord0);", 
	                               "	vec4 hsla_color = RGBAToHSLA(color);", 
	                               "	hsla_color[0] += offset;", 
	                               "	while(hsla_color[0] > 1.0) hsla_color[0] -= 1.0;",
	                               "	while(hsla_color[0] < 0.0) hsla_color[0] += 1.0;", 
	                               "	color = HSLAToRGBA(hsla_color);", 
	                               "	gl_FragColor = color;", 
	                               "}"};
	
	/**
	 * The asset is chosen from StarReactionGame.desktopMode once, at construction; changing that
	 * flag later does not swap an existing logo's asset.
	 */
	public ShimmerLogo(String objectName) {
		super(objectName);

		if(StarReactionGame.desktopMode) {
			sprite.setAsset(Asset.load("gfx/ui/sr_logo_desktop"));
		} else {
			sprite.setAsset(Asset.load("gfx/ui/sr_logo"));
		}
	}
	
	@Override
	public final void render(Renderer parent) {
		// The plain logo is drawn first in every case, so a failed shader still leaves a visible
		// logo.
		super.render(parent);
	    
		if(!shaderFailed) {
			// The batch is ended before setShader and restarted after it so the shader covers only
			// the draw in between.
			Engine.endRender();
			Engine.spriteBatch.setShader(this.shader);
			Engine.beginBatch();
			
			// The offset grows linearly with elapsed and the shader wraps hue, so elapsed 10 gives
			// 0.65 and a texel hue of 0.5 becomes 1.15, then 0.15.
			shader.setUniformf("offset", this.elapsed * 		 .065f);
			
			// Second draw of the same sprite, now hue-shifted, over the plain one.
			super.render(parent);
			
			// Restores the default shader and restarts the batch so objects rendered afterwards
			// are not hue-shifted.
			Engine.spriteBatch.setShader(null);
			Engine.endRender();
			Engine.beginBatch();
		}
	}

	/** Overridden to initialize and set default values. */
	@Override
	public final void init() {
		// The initialized guard stops repeated init calls from rebuilding the program.
		if(!this.initialized) {
			super.init();
			
			try {
				// With pedantic off, libGDX ignores uniforms set by a name the program does not
				// contain instead of throwing.
				ShaderProgram.pedantic = false;
				this.vertexSource = "";
				for(int i = 0; i < this.vertexShaderLines.length; i++) {
					this.vertexSource += this.vertexShaderLines[i] + "\n";
				}
				this.fragmentSource = "";
				for(int i = 0; i < this.fragmentShaderLines.length; i++) {
					this.fragmentSource += this.fragmentShaderLines[i] + "\n";
				}

				// The libGDX constructor compiles and links immediately; a failure shows up in
				// isCompiled and getLog rather than as an exception.
				this.shader = new ShaderProgram(this.vertexSource, this.fragmentSource);
				
				String log = this.shader.getLog();
				Logger.log(LogLevel.MAJOR, "Logo shader compiled: " + this.shader.isCompiled());
				Logger.log(LogLevel.MAJOR, "Logo shader log:\r\n" + log);
				
				// A program that did not compile is never bound, since render checks this flag
				// first.
				if(!this.shader.isCompiled()) {
					shaderFailed = true;
				}

				// Any error or warning in the log falls back to the basic logo.
				if(log.indexOf("Error") != -1 || log.indexOf("error") != -1 || log.indexOf("Warning") != -1 || log.indexOf("warning") != -1) {
					shaderFailed = true;
				}
			} catch (Exception e) {
				// Any exception while building the program falls back to the plain logo, and the
				// stack trace is written to the log as text.
				shaderFailed = true;
				Logger.log(LogLevel.MAJOR, "Using basic logo. Reason follows.");
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Logger.log(LogLevel.MAJOR, sw.toString());
			} 
		}
	}
}
