public final class GameScreen extends SpriteFontCanvas
{
	private static GameData gameData;
	public boolean started = false;
	private int viewHeight = SpriteFontCanvas.screenHeight;
	private static int tickCount;
	private int offset = 0;
	private static int frameDelta;
	private static int randomSeed;
	private static int cameraX;
	private static int cameraY;
	public boolean primaryFlag;
	public boolean secondaryFlag;
	private int[] values;
	private int[] pair = new int[2];
	private int[] buffer = new int[40];
	private static short[] hitBox2;
	private int[] pickupX;
	private int[] pointStartX;
	private int[] pickupY;
	private int[] pointStartY;
	private int[] hp;
	private int[] pickupMaxHealth;
	private int[] pickups;
	private int[] pointStartSpeed;
	private int beamCount = -1;
	private int[] beamAlive;
	private int[] baseX;
	private static int[] baseY;
	private static int[] beamX;
	private int[] beamY;
	private int[] bonus;
	private static int[] beamWidth;
	private int[] beamHeight;
	private byte[] cols;
	private byte[] rows;
	private int[] score = new int[1];
	private static int[] crateX;
	private int[] bonusCount = new int[1];
	private static int[] savedBonusScore;
	private int[] bonusMark = new int[1];
	private static int[] bodyX;
	private static int[] bodyY;
	private static int[] bodyVelX;
	private static int[] bodyType;
	private static int[] bodySubtype;
	private static boolean[] dead;
	private int bodyCount = -1;
	private static int[] fireDelay;
	private int playerX;
	private static int anchorX;
	private int ammo;
	private short[] aimRect = new short[5];
	private boolean clampX;
	private int lastAction = -1;

	// advances beam animations and detonates beams hit by the player's action
	private void checkBombHits() 
	{	
		for ( int i = beamCount; i >= 0; i-- )
		{
			/* skip beams that are offscreen */			
			int beamScreenX = beamX[i] - cameraX;
			int beamScreenY = beamY[i] - cameraY;
			if ( ( beamScreenX + beamWidth[i] < 0 ) || ( beamScreenY + beamHeight[i] < 0 ) || ( beamScreenX - beamWidth[i] > screenWidth ) || ( beamScreenY - beamHeight[i] > screenHeight ) )
			{
				continue;
			}
			/* even state: beam is still intact */
			if ( ( beamAlive[i] & 1 ) == 0 )
			{
				/* only action 33 with a non-empty aim rectangle can hit it */
				if (  aimRect[2] != 0 && lastAction == 33 )
				{
					if ( intersects( aimRect[0], aimRect[1], aimRect[2], aimRect[3], beamX[i], beamY[i] - beamHeight[i], beamWidth[i], beamHeight[i] ) )
					{
						if ( advanceSprite( 130 + i, 5 ) == false )
						{
							detonate( i );
						}
					}
				}		
			}
			else
			{
				/* progress animation */
				advanceSprite( 130 + i, frameDelta );
			}
		}
	}
	
	
	
	private void detonate( int beam )
	{
		int effectType1 = 2;
		if ( beamAlive[beam] == 4 || beamAlive[beam] == 8 )
		{
			effectType1 = 1;
		}
		else if ( beamAlive[beam] == 6 )
		{
			effectType1 = 0;
		}
		else if ( beamAlive[beam] == 0 )
		{
			effectType1 = 3;
		}
		/* add some dust */
		addEffect( beamX[beam], beamY[beam],  effectType1, 0,  0);
		/* clear the cells covered by the beam, above its base row */
		for ( int row = 1; row <= rows[beam]; row++)
		{
			for ( int col = 0; col < cols[beam]; col++) 
			{
				setCell( baseX[beam] + col, baseY[beam] - row, 1 ); 
			}
		}
		/* advance the beam state */
		beamAlive[beam] += 1;
		/* spawn a bonus shot */
		if ( bonus[beam] > 0 ) 
		{
			spawnShot( beamX[beam] + ( beamWidth[beam] >> 1 ), beamY[beam] - beamHeight[beam], 5, false, bonus[beam], false, 0 );
		}
		/* sprite equivalent, too! */
		addSprite( 130 + beam, 3072, beamAlive[beam] );
		drawSprites( beam, 2 );
		resetBeam( beam );
	}

	
	private void restoreState() 
	{
		if ( pickups != null ) 
		{
			for ( int i = pickups.length - 1; i >= 0; i--)
			{
				pickupX[i] = pointStartX[i];
				pickupY[i] = pointStartY[i];
				hp[i] = pickupMaxHealth[i];
				pickups[i] = pointStartSpeed[i];
				addSprite( 160 + i, 6144, pickups[i] );
			}
		}
		crateX[0] = savedBonusScore[0];
		bonusCount[0] = bonusMark[0];
		addSprite( 129, 6145, score[0] );
	}
	
	private void updateUnits( ) 
	{
		for ( int i = pickups.length - 1; i >= 0 && anchorX >= 0; i--) 
		{
			int animationDelay = frameDelta;
			advanceSprite( 160 + i, animationDelay );
			pickupX[i] += super.deltaX;
			pickupY[i] += super.deltaY;
			readPath( pickupX[i], pickupY[i], 160 + i, hitBox2, true, 5 );
			if ( hitBox2[ 2 ] >= 0 )
			{
				addEffect(  hitBox2[ 0 ], hitBox2[ 1 ],  hitBox2[ 2 ], 0,  0);
			}
			int groundHit = readPath( pickupX[i], pickupY[i], 160 + i, hitBox2, true, 1 );
			if ( groundHit > 0 ) 
			{
				spawnShot( hitBox2[ 0 ],  hitBox2[ 1 ], 2, false, 5, true, fireDelay[5] );
			}
			int bodyHit = readPath( pickupX[i], pickupY[i], 160 + i, hitBox2, true, 0 );
			if ( bodyHit > 0 ) 
			{
				for ( int r = bodyCount; r >= 0; r-- ) 
				{
					/* skip bodies that are dead or of types 3, 4 and 5 */
					if ( ( pickupX[i] - playerX < screenWidth ) && bodyType[r] != 3 && !dead[r] && bodyType[r] != 4 && bodyType[r] != 5 ) 
					{
						if ( overlapsObject( hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3], r ) ) 
						{
							hp[i] -= bodySubtype[r];
							addEffect(bodyX[r] >> 8, bodyY[r] >> 8, 10 + ( randomSeed & 3 ), 0, bodyVelX[r] < 0 ? 2 : 0);
							killBody( r );
							if ( hp[i] <= 0 && ( pickups[i] & 1 ) != 1 )
							{
								pickups[i]++;
								addSprite( 160 + i, 6144, pickups[i] );
							}
						}
					}
				}
			}
			readPath( crateX[0], bonusCount[0], 129, aimRect, true, 2 );
			if ( intersects( hitBox2[0], hitBox2[1], hitBox2[2], hitBox2[3], aimRect[0], aimRect[1], aimRect[2], aimRect[3] )&& pickups[i] != 2 ) 
			{
				pickups[i] += 2;
				addSprite( 160 + i, 6144, pickups[i] );
				addSprite( 129, 6145, 1 );
				setAction( 123 );
				ammo = 0;
				clampX = false;
			}
		}
	}
}
