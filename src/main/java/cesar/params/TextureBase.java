/*
 * Base for a texture bound to a shader uniform by name; subclasses create, bind, detach and delete
 * it.
 */
package cesar.params;

public abstract class TextureBase {
	
	public String uniformName;
	
	public TextureBase(String uniformName) {
		this.uniformName = uniformName;
	}
	
	public abstract void delete();
	
	public abstract void bind(int programId);
	
	public abstract void onDetach();
	
	public abstract void create(boolean createAsync);
}
