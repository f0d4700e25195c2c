package text;

public class Layout
{
	// padding
	public static int	inset	= 4,
	
	// in fullscreen
	screenWidth = 176, screenHeight = 208,

	// Begrenzung der maximalen zeichen pro Zeile
	textLimit	= 42;

	public static final String readText( String path)
	{
		return new ResourceReader().readResource( path);
	}
}
