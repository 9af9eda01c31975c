package com.talraren.byweb.importer.launcher;

/**Application object created at the start of {@link ApplicationLauncher#main(String[])}.
 * It holds no state: the launcher keeps its settings itself.
 *
 */
public class App 
{
}
