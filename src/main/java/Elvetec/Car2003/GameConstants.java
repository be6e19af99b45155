/*
 * Shared constants that MainClass, a and c pull in by implementing this interface, so they use its
 * fields unqualified. It holds the menu, button and message text arrays, the two player colours,
 * screen and board sizes, and timing values, all as implicitly static final interface constants.
 * Several arrays are indexed elsewhere by screen or player number, so their order matters.
 */
package Elvetec.Car2003;

public interface GameConstants {
   String gameTitle = "Carlos Sainz";
   String[] buttonLabels = new String[]{"Volver", "Ok", "Borrar", "Salir", "Selección"};
   String[] menuLabels = new String[]{"Nombre", "Nombres", "Instrucciones", "Opciones", "Records", "Nuevo Record"};
   String[] soundLabel = new String[]{"Sonido"};
   String instructions = "CONTROLES:\n'4' izquierda\n'6' derecha\n'5' freno\nel acelerador es automático.\n\nCOMO JUGAR:\nCompleta cada tramo dentro del tiempo máximo permitido. Cuidado con los saltos y estrechamientos.\n\nMODO 2 JUGADORES:\nAmbos jugadores corren cada tramo por turnos.";
   String namePrompt = "¿Nombre? ";
   /**
    * Item order equals screen number: c passes the selected index straight to showScreen, and
    * items 0 and 1 also set the player count to one or two.
    */
   String[] mainMenuItems = new String[]{"Comenzar 1 Jugador", "Comenzar 2 Jugadores", "Instrucciones", "Records", "Opciones"};
   String[] messages = new String[]{"¡adelante!", "final de tramo", "tiempo agotado", "seguir", "nueva partida", "Clasificación Rally", "eliminado", "Resultados Tramo ", "Tramo ", "¡preparado!"};
   /**
    * Indexed by player, 0 or 1; a colours each name-entry bar, and each record row a player ranked
    * into, with these.
    */
   int[] playerColors = new int[]{-65536, -14655233};

   /**
    * Entries 0 to 2 prefix the record rows, 3 separates name from time, and 4 is the placeholder
    * record name. Entries 5 and 6 are the default player names that resetRecords writes. The last
    * three fit the three-character limit of the name fields in a.
    */
   String[] shortLabels = new String[]{"1 ", "2 ", "3 ", " --- ", "###", "Pl1", "Pl2"};
   byte zeroMode = 0;
   byte oneMode = 1;
   byte twoMode = 2;
   byte threeMode = 3;
   byte fourMode = 4;
   byte fiveMode = 5;     
   byte sixMode = 6;       
   byte sevenMode = 7;  

   short panelWidth = 176;
   short panelHeight = 208;
   byte cellHeight = 14;
   byte cellWidth = 14;
   short boardSize = 168;
   short boardHeight = 168;
   short tileSize = 40;
   short shadowOffset = 4;
   byte lastFrame = 31;
   byte startFrame = 0;
   byte firstIndex = 1;
   byte seventhIndex = 7;
   byte thirdIndex = 3;    
   byte fourthIndex = 4;   
   byte thirtyValue = 30;  
   byte fifthIndex = 5;   
   byte sixthIndex = 6;   
   byte twentySevenValue = 27;
   byte twentyEightValue = 28;    
   byte twentyNineValue = 29;     

   int sixteenValue = 16;         
   short span224 = 224;
   int count224 = 224;
   int span96 = 96;
   short span224Alt = 224;
   int span256 = 256;
   byte zeroModeAlt = 0;
   byte oneModeAlt = 1;
   byte twoModeAlt = 2;

   int span168 = 168;
   int span24 = 24;   
   short span823 = 823;
   short span256Alt = 256;
   int span485 = 485; 

   int fourValue = 4;    
   int fourValueAlt = 4;
   byte twoValue = 2;      
   byte twelveValue = 12; 
   byte eightValue = 8;  
   int span48 = 48;      
   int span48Alt = 48;   
   byte span24Alt = 24;   
   byte span32 = 32;     

   short tenValue = 10;  
   short sixValue = 6;   
   short fiveValue = 5;

   short colorMaskHigh = 22528;
   short colorMaskLow = 7168;

   byte fourValueBis = 4;
   byte fourteenValue = 14;
   short span405 = 405;

  
   byte sixteenValueAlt = 16;
   byte eightValueAlt = 8;
   byte sixteenValueBis = 16;
   byte thirtyNineValue = 39;

   byte zeroIndex = 0;
   byte oneIndex = 1;         
   byte twoIndex = 2;         
   byte threeIndex = 3;       
   byte fourIndex = 4;        
   byte fiveIndex = 5;        
   byte sixIndex = 6;         
   byte sevenIndex = 7;        
 
   /**
    * Each Fixed value is the plain one shifted left 16 bits: 1152 × 65536 = 75497472 and 8064 ×
    * 65536 = 528482304.
    */
   long trackWidthFixed = 75497472L;
   long trackWidth = 1152L;
   long trackHeightFixed = 528482304L;
   long trackHeight = 8064L;

   byte zeroFlag = 0;       

   int[][] messageBoxes = new int[][]{{-16449788, 60, 58, 80}, {-16449788, 120, 28, 124}, {-64508, 100, 38, 42}, {-64508, 120, 28, 124}};
   byte span70 = 70;


   /**
    * startApp seeds stateTimer from entry 0.
    */
   short[] stateDurations = new short[]{45, 30, 100, 34, 55, 35};
}
