// Opened and closed once when the plug-in's TypeScript service starts, to warm the server up.
