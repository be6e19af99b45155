/*
 * Simulates and draws the player's car on a horizontally wrapped tile track. Each frame, update()
 * runs a fixed chain of steps: it reads the map cells under the car and advances any jump or spin,
 * then starts new jumps on ramp cells and applies key-driven steering and speed. It then moves the
 * fixed-point position by the velocity, aims at curve or road targets and walks the course marker
 * list. Speed and targetHeading feed updateVelocity, and computeSpeed rebuilds speed from that
 * velocity at the start of the next frame. The draw methods render the state update leaves, and
 * drawTireMarks also consumes the overlay and skid flags; several fields are static and shared
 * through the class.
 */
package Elvetec.Car2003;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

/**
 * Implements GameConstants, which supplies trackWidth and the unqualified constants used here.
 */
public class PlayerCar implements GameConstants {

    /**
     * Each construction rebuilds the static carImages array shared by every instance.
     */
    public PlayerCar() {
        loadCarImages();
    }

    // Positions are kept in 16.16 fixed point; headings run from 0 to 31.
    public void placeAt(short x, short y) {
        posX = x << 16;
        posY = y << 16;
        displayHeading = 16;
        targetHeading = 16;
        roadHeading = 16;
        homeHeading = 16;
        overlayPending = 0;
        // headingFine is the heading in tenths, so 16 becomes 160, and syncHeading rounds it back
        // as (160 + 5) / 10 = 16.
        headingFine = (short)(targetHeading * 10);
        lastHeadingFine = headingFine;
        speed = 0;
        // With speed 0 this zeroes velX and velY.
        updateVelocity();
        finished = false;
    }

    public void update() {
        computeCandidates();
        updateJump();
        checkJumpStart();
        // On open track (mode 0) the keys turn 5 tenths of a heading per frame; in a curve or road
        // section the rate is the assistLevel that updateTurnTarget chose on the previous frame.
        if (surfaceMode == 0) {
            stepSize = 5;
        } else {
            stepSize = assistLevel;
        }

        // Captured before steering can change targetHeading, so tire marks use the heading the car
        // had at the start of the frame.
        tireHeading = targetHeading;
        // Whole-pixel part of the velocity, used to launch sparks.
        shortVelX = (short)(velX >> 16);
        shortVelY = (short)(velY >> 16);
        // speed is rebuilt from the velocity updateVelocity last produced, so every later step
        // starts from that rounded value.
        computeSpeed();
        updateSteer();
        planTurn();
        updateSpeed();
        updateSparks();
        applySlow();
        updateSpin();
        spawnSparks();
        updateSounds();
        // Movement comes before updateTurnTarget and followTrack, so both test the new position;
        // modes set by markers in followTrack take effect from the next frame.
        posX += velX;
        posY += velY;
        updateTurnTarget();
        followTrack();
    }

    /**
     * Each branch draws two images at the same per-heading offset scaled by 12/8: first one from
     * the second image set (index + 9) two pixels right and down, then the car image over it.
     */
    public void draw() {
        if (jumping) {
            byte index;
            byte shift;
            // During a jump, displayHeading holds a car image index from frameTable or turnTable
            // rather than a heading, so it picks the image directly with transform; the offset row
            // is a heading from flipOffsets for kind 1, or arcIndex * 4 otherwise.
            if (jumpKind == 1) {
                if (flipSide == 1) {
                    index = flipOffsets[arcIndex * 2];
                } else {
                    index = flipOffsets[arcIndex * 2 + 1];
                }

                // The lower image wobbles by wobbleTable[stage] scaled by 12/8, so a table peak of
                // 12 shifts it 18 pixels; a stopped car gets no shift.
                shift = (byte)(wobbleTable[stage] * 12 / 8);
                if (speed == 0) {
                    shift = 0;
                }
            } else {
                index = (byte)(arcIndex * 4);
                shift = 0;
            }

            RaceCanvas.directGraphics.drawImage(carImages[frameInfo[index][0] + 9], screenX + 4 - 10 - spriteOffsets[index * 2] * 12 / 8 + shift, screenY + 40 - 10 - spriteOffsets[index * 2 + 1] * 12 / 8 + shift, 0, frameInfo[index][1]);
            RaceCanvas.directGraphics.drawImage(carImages[displayHeading], screenX + 4 - 12 - spriteOffsets[index * 2] * 12 / 8, screenY + 40 - 12 - spriteOffsets[index * 2 + 1] * 12 / 8, 0, transform);
        } else if (spinning) {
            byte shift;
            // In the reverse phase stage runs 0 to 3 and flipWobble gives shifts 0, 2, 3 and 2;
            // otherwise the shift follows wobbleTable as in a kind-1 jump.
            if (spinReverse) {
                shift = flipWobble[stage];
            } else {
                shift = (byte)(wobbleTable[stage] * 12 / 8);
            }

            RaceCanvas.directGraphics.drawImage(carImages[frameInfo[displayHeading][0] + 9], screenX + 4 - 10 - spriteOffsets[displayHeading * 2] * 12 / 8 + shift, screenY + 40 - 10 - spriteOffsets[displayHeading * 2 + 1] * 12 / 8 + shift, 0, frameInfo[displayHeading][1]);
            RaceCanvas.directGraphics.drawImage(carImages[frameInfo[displayHeading][0]], screenX + 4 - 12 - spriteOffsets[displayHeading * 2] * 12 / 8, screenY + 40 - 12 - spriteOffsets[displayHeading * 2 + 1] * 12 / 8, 0, frameInfo[displayHeading][1]);
        } else {
            RaceCanvas.directGraphics.drawImage(carImages[frameInfo[displayHeading][0] + 9], screenX + 4 - 10 - spriteOffsets[displayHeading * 2] * 12 / 8, 40 + screenY - 10 - spriteOffsets[displayHeading * 2 + 1] * 12 / 8, 0, frameInfo[displayHeading][1]);
            RaceCanvas.directGraphics.drawImage(carImages[frameInfo[displayHeading][0]], 4 + screenX - 12 - spriteOffsets[displayHeading * 2] * 12 / 8, 40 + screenY - 12 - spriteOffsets[displayHeading * 2 + 1] * 12 / 8, 0, frameInfo[displayHeading][1]);
        }

    }

    public void drawTireMarks() {
        // A pending overlay from a type-0 marker is drawn once: a 16 by 16 pixel block is unpacked
        // from overlayData at the row given by tileTransforms for overlayIndex, then the flag
        // clears.
        if (overlayPending == 1) {
            RaceCanvas.showOverlay = true;
            RaceCanvas.unpackBitRow(RaceCanvas.overlayData, RaceCanvas.rowScratch, 3, 256, RaceCanvas.tileTransforms[RaceCanvas.overlayIndex][0] * 32 * 3, 0);
            MainClass.overlayGraphics.drawPixels(RaceCanvas.rowScratch, MainClass.opaque, 0, 16, 0, 0, 16, 16, 0, 4444);
            overlayPending = 0;
        }

        // Marks go on the track layer, so they stay. They appear only on cell type 0, and only
        // while steering hard (steer state 1), on a finish skid, or when crawling below 7168 on the
        // ground.
        if ((steerState == 1 || skidFlag == 1 || speed < 7168 && speed > 0 && !jumping) && bestCell == 0) {
            // skidFlag, raised by updateSpeed during the finish, is consumed here, so that trigger
            // lays a single pair of marks; it stays raised while the car is off cell type 0.
            skidFlag = 0;

            // One mark per side, placed from offsetsA or offsetsB for the displayed heading plus
            // tireOffsets for tireHeading, using the tire-mark image and transform of tireHeading.
            for(int side = 0; side < 2; ++side) {
                if (side == 0) {
                    RaceCanvas.activeDirect.drawImage(RaceCanvas.tireMarkImages[frameInfo[tireHeading][0]], screenX - 8 + offsetsA[displayHeading * 2] * 12 / 8 + tireOffsets[tireHeading * 2], screenY - 8 + offsetsA[displayHeading * 2 + 1] * 12 / 8 + tireOffsets[tireHeading * 2 + 1], 0, frameInfo[tireHeading][1]);
                } else {
                    RaceCanvas.activeDirect.drawImage(RaceCanvas.tireMarkImages[frameInfo[tireHeading][0]], screenX - 8 + offsetsB[displayHeading * 2] * 12 / 8 + tireOffsets[tireHeading * 2], screenY - 8 + offsetsB[displayHeading * 2 + 1] * 12 / 8 + tireOffsets[tireHeading * 2 + 1], 0, frameInfo[tireHeading][1]);
                }
            }
        }

    }

    public void drawSparks() {
        // A slot is live while bit 15 is set; its counter in the low 14 bits plus sparkBase picks
        // the image, and the world position minus the camera gives the screen position.
        for(int i = 0; i < 4; ++i) {
            if ((sparks[i][0] & 32768) != 0) {
                RaceCanvas.directGraphics.drawImage(RaceCanvas.sparkImages[(sparks[i][0] & 16383) + sparkBase], sparks[i][1] - RaceCanvas.cameraX, sparks[i][2] - RaceCanvas.cameraY, 0, 0);
            }
        }

    }

    // Walks the track's marker list once the car passes the current marker line.
    public void followTrack() {
        if (!finished) {
            // x folds back by trackWidth once, so only values below twice the width land in range.
            short x = (short)(posX >> 16);
            if (x >= trackWidth) {
                x = (short)(x - trackWidth);
            }

            short y = (short)(posY >> 16);
            // sum and diff are diagonal axes, so marker lines can run along constant x, x + y, y
            // or y − x.
            short sum = (short)(y + x);
            short diff = (short)(y - x);
            // Each courseCodes entry starts with a limit word at trackPos and a marker word at
            // trackPos + 1; types 768 and 2048 carry two more words.
            short limit = RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos];
            short marker = RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos + 1];
            boolean crossed = true;
            // Bits 14 and 15 of the limit pick the axis: 0 tests x, 0x4000 tests x + y, 0x8000
            // tests y and 0xC000 tests y − x.
            if ((limit & 0xC000) == 0) {
                crossed = crossedMarker(x, limit, marker);
            } else if ((limit & 0xC000) == 16384) {
                crossed = crossedMarker(sum, limit, marker);
            } else if ((limit & 0xC000) == 32768) {
                crossed = crossedMarker(y, limit, marker);
            } else {
                crossed = crossedMarker(diff, limit, marker);
            }

            // Once the line is crossed, markers run in a loop within one frame; only the first
            // marker is gated by a limit, and each chained marker after it is read straight from
            // the next word.
            if (crossed) {
                boolean done = false;

                while(!done) {
                    marker = RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos + 1];
                    // Bits 8 to 12 of the marker give its type.
                    short type = (short)(marker & 7936);
                    // Both bits 13 and 14 set wrap the list back to its first entry; bit 14 alone
                    // skips the entry with no action.
                    if ((marker & 0x6000) == 24576) {
                        trackPos = 0;
                        done = true;
                    } else if ((marker & 0x6000) == 16384) {
                        trackPos = (short)(trackPos + 2);
                        done = true;
                    } else if (type == 512) {
                        roadHeading = (byte)(marker & 255);
                        savedHeading = roadHeading;
                        surfaceMode = 2;
                        collisionFlag = true;
                        done = advanceTrack(marker, (byte)2);
                    } else {
                        // Type 768 starts a curve: turnStarted marks entry from another mode, bits
                        // 0–1 pick the curveThresholds row, and bit 7 selects the alternate column
                        // of curveHeadings and the mirrored key handling.
                        if (type == 768) {
                            if (surfaceMode != 1) {
                                turnStarted = true;
                            }

                            surfaceMode = 1;
                            curveClass = (byte)(marker & 3);
                            if ((marker & 128) == 0) {
                                useAltTable = 0;
                            } else {
                                useAltTable = 1;
                            }

                            // The next two words, scaled by 12/8, give the curve centre in the
                            // diagonal x + y and y − x coordinates that updateTurnTarget compares
                            // against.
                            checkX = (short)(RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos + 2] * 12 / 8);
                            checkY = (short)(RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos + 3] * 12 / 8);
                            done = advanceTrack(marker, (byte)4);
                        } else {
                            // Type 1792 marks the finish; continue only re-tests done, so a
                            // chained marker after it is still read.
                            if (type == 1792) {
                                finished = true;
                                done = advanceTrack(marker, (byte)2);
                                continue;
                            }

                            if (type == 2304) {
                                done = advanceTrack(marker, (byte)2);
                            } else if (type == 0) {
                                overlayPending = 1;
                                RaceCanvas.overlayIndex = (byte)(marker & 255);
                                done = advanceTrack(marker, (byte)2);
                            } else if (type == 256) {
                                RaceCanvas.showOverlay = false;
                                done = advanceTrack(marker, (byte)2);
                            } else if (type == 2048) {
                                // Type 2048 records a restart point; restartPos is taken after
                                // advancing, so a restart resumes at the entries that follow.
                                restartX = (short)(RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos + 2] * 12 / 8);
                                restartY = (short)(RaceCanvas.courseCodes[RaceCanvas.trackIndex][trackPos + 3] * 12 / 8);
                                done = advanceTrack(marker, (byte)4);
                                restartPos = trackPos;
                            } else if (type == 1280) {
                                // Type 1280 starts a spin unless a kind-1 jump is running. At
                                // speed 16000, computeStage returns 2 and sets stage 8, so stage
                                // becomes 9 and spinSteps 1; spinDecel is the low byte scaled by
                                // 12/8.
                                if (jumpKind != 1) {
                                    spinDecel = (short)((marker & 255) * 12 / 8);
                                    steerState = 0;
                                    jumping = false;
                                    targetHeading = roadHeading;
                                    headingFine = (short)(targetHeading * 10);
                                    displayHeading = targetHeading;
                                    spinReverse = false;
                                    spinSteps = (byte)(computeStage() - 1);
                                    ++stage;
                                    spinPause = false;
                                    spinning = true;
                                    updateVelocity();
                                    crashPending = true;
                                }

                                done = advanceTrack(marker, (byte)2);
                            }
                        }
                    }
                }
            }

        }
    }

    private void loadCarImages() {
        // Loads the packed frames into RaceCanvas.trackIndexMaps[0] as a buffer and builds 14
        // images of 24 by 24: indices 0–8 from frames 0–8 of the first block, 9–13 from frames 0–4
        // of the block at offset 27.
        MainClass.loadBlock(RaceCanvas.trackIndexMaps[0], "/Elvetec/Car2003/Images/cars.bin", 9, 0, 24, 24, (byte)2);

        for(int index = 0; index < 14; ++index) {
            int blockOffset = index < 9 ? 0 : 27;
            int frame = index < 9 ? index : index - 9;
            // A frame is 576 pixels at two per byte, so frame n starts at byte n * 288 of its
            // block.
            RaceCanvas.unpackNibbleRow(RaceCanvas.trackIndexMaps[0], RaceCanvas.rowScratch, blockOffset, 576, frame * 576 >> 1, 0);
            carImages[index] = DirectUtils.createImage(24, 24, 0);
            DirectUtils.getDirectGraphics(carImages[index].getGraphics()).drawPixels(RaceCanvas.rowScratch, MainClass.transparent, 0, 24, 0, 0, 24, 24, 0, 4444);
        }
    }

    // Looks up the four map cells around the car and keeps the one with the highest score.
    private void computeCandidates() {
        // The tested point is the position moved back 12 pixels and by the heading's spriteOffsets
        // scaled by 12/8, then wrapped into 0 to trackWidth horizontally.
        short pixelX = (short)((posX >> 16) - 12 - spriteOffsets[displayHeading * 2] * 12 / 8);
        if (pixelX >= trackWidth) {
            pixelX = (short)(pixelX - trackWidth);
        } else if (pixelX < 0) {
            pixelX = (short)(pixelX + trackWidth);
        }

        short pixelY = (short)((posY >> 16) - 12 - spriteOffsets[displayHeading * 2 + 1] * 12 / 8);
        // A negative y is never looked up; the car is stopped instead and bestCell keeps its old
        // value.
        if (pixelY < 0) {
            speed = 0;
            updateVelocity();
        } else {
            // Both coordinates round to the nearest 12-pixel grid line: y 30 has remainder 6, so
            // it goes from 24 up to 36.
            byte remX = (byte)(pixelX % 12);
            byte remY = (byte)(pixelY % 12);
            pixelX = (short)(pixelX / 12 * 12);
            pixelY = (short)(pixelY / 12 * 12);
            if (remY >= 6) {
                pixelY += 12;
            }

            if (remX >= 6) {
                pixelX = (short)RaceCanvas.addWrapped(pixelX, 12);
            }

            // The candidates are the four 12-pixel cells touching the rounded point, with x steps
            // taken through addWrapped.
            candidateCells[0] = lookupTile(pixelX, pixelY);
            candidateCells[1] = lookupTile((short)RaceCanvas.addWrapped(pixelX, 12), pixelY);
            candidateCells[2] = lookupTile(pixelX, (short)(pixelY + 12));
            candidateCells[3] = lookupTile((short)RaceCanvas.addWrapped(pixelX, 12), (short)(pixelY + 12));
            // bestCell starts at defaultCell and changes only for a strictly higher cellScores
            // value, so ties keep the earlier cell; ramp types 3 to 18 score 10 and win over the
            // rest.
            bestCell = defaultCell;

            for(int index = 0; index < 4; ++index) {
                if (cellScores[candidateCells[index]] > cellScores[bestCell]) {
                    bestCell = candidateCells[index];
                }
            }

        }
    }

    /**
     * Advances a spin one stage per frame. A pause holds stage until spinSteps counts down to
     * zero, at least one frame. In the forward phase pauses start at stages 4, 12, 20 and 28, and
     * at each multiple of 8 the spin stops or, above speed 11264, switches to the reverse phase
     * from stage 0; the reverse phase pauses at stage 2 and ends at 4.
     */
    private void updateSpin() {
        if (spinning) {
            if (spinPause) {
                --spinSteps;
                if (spinSteps <= 0) {
                    spinPause = false;
                }
            } else {
                ++stage;
                if (spinReverse) {
                    if (stage == 2) {
                        spinPause = true;
                        spinSteps = 1;
                    } else if (stage == 4) {
                        spinReverse = false;
                        spinning = false;
                    }
                } else {
                    if (stage % 4 == 0 && (stage / 4 & 1) != 0) {
                        spinPause = true;
                    }

                    if (stage % 8 == 0) {
                        engineDirty = true;
                        if (speed > 11264) {
                            spinReverse = true;
                            stage = 0;
                        } else {
                            spinning = false;
                        }
                    }
                }
            }

        }
    }

    private void updateJump() {
        if (jumping) {
            if (jumpKind == 2) {
                // Kind 2 lasts jumpFrames frames (3 at the start) and then shows targetHeading
                // again.
                --jumpFrames;
                if (jumpFrames == 0) {
                    jumping = false;
                    jumpKind = 0;
                    displayHeading = targetHeading;
                }

            } else {
                // Other kinds lose speedDecay every frame and advance one animation stage every
                // phaseLength frames, cycling animPhase through the four frames of the current
                // arc.
                if (finishCountdown == 0) {
                    speed = (short)(speed - speedDecay);
                    if (speed < 0) {
                        speed = 0;
                    }

                    updateVelocity();
                    ++phaseCounter;
                    if (phaseCounter == phaseLength) {
                        phaseCounter = 0;
                        ++stageCount;
                        ++stage;
                        if (stage % 8 == 0) {
                            engineDirty = true;
                        }

                        // Every 8 stages phaseLength grows by one, so the animation slows as the
                        // jump goes on.
                        if (stageCount % 8 == 0) {
                            ++phaseLength;
                        }

                        ++animPhase;
                        if (animPhase == 4) {
                            animPhase = 0;
                        }

                        setFrame(animPhase);
                        // The jump lands after stageLimit stages or once speed hits 0, then waits
                        // 7 frames stopped.
                        if (stageCount == stageLimit || speed == 0) {
                            finishCountdown = 7;
                            speed = 0;
                            updateVelocity();
                        }
                    }
                } else {
                    --finishCountdown;
                    // Unless the race is over, the car goes back to the last restart point with
                    // savedHeading, trackPos is rewound, the cells are read again for the new spot
                    // and a full redraw is requested.
                    if (finishCountdown == 0) {
                        jumping = false;
                        if (!finished) {
                            homeHeading = savedHeading;
                            targetHeading = savedHeading;
                            headingFine = (short)(targetHeading * 10);
                            lastHeadingFine = headingFine;
                            displayHeading = savedHeading;
                            jumpKind = 0;
                            jumpChain = false;
                            surfaceMode = 0;
                            RaceCanvas.showOverlay = false;
                            trackPos = restartPos;
                            posX = restartX << 16;
                            posY = restartY << 16;
                            computeCandidates();
                            RaceCanvas.needsFullRedraw = true;
                        }
                    }
                }

            }
        }
    }

    /**
     * Only ramp cells 3 to 18 start a jump, never during a spin. While a jump is running, a new
     * one needs a different cell or another ramp cell among the candidates, and that nextCandidate
     * call already switches bestCell.
     */
    private void checkJumpStart() {
        if (!spinning) {
            candidateIndex = 0;
            if (bestCell >= 3 && bestCell < 19) {
                if (!jumping || bestCell != lastCell || nextCandidate(candidateIndex)) {
                    // canEnter sets jumpHeading for the current cell; if targetHeading is not
                    // within the 16 headings above it, the next ramp candidate is tried, and with
                    // none left no jump starts.
                    while(!canEnter()) {
                        if (!nextCandidate(candidateIndex)) {
                            return;
                        }
                    }

                    engineDirty = true;
                    lastCell = bestCell;
                    if (jumpKind == 1) {
                        jumpChain = true;
                    } else {
                        animPhase = 0;
                    }

                    // diff is the circular distance 0 to 16 between the headings: 3 and 29 differ
                    // by 26, folded to 32 − 26 = 6.
                    byte diff = (byte)Math.abs(targetHeading - jumpHeading);
                    if (diff >= 16) {
                        diff = (byte)((diff - 32) * -1);
                    }

                    // Distances 4 to 11 give kind 1, while 1 to 3 and 12 to 15 give kind 2 unless
                    // a kind-1 jump is being chained; 0 and 16 start nothing. From 8 on,
                    // jumpHeading turns half a circle.
                    if (diff >= 8) {
                        if (diff < 12) {
                            jumpKind = 1;
                        } else {
                            if (diff >= 16) {
                                return;
                            }

                            if (jumpChain) {
                                jumpKind = 1;
                            } else {
                                jumpKind = 2;
                            }
                        }

                        jumpHeading += 16;
                        if (jumpHeading >= 32) {
                            jumpHeading -= 32;
                        }
                    } else if (diff >= 4) {
                        jumpKind = 1;
                    } else {
                        if (diff <= 0) {
                            return;
                        }

                        if (jumpChain) {
                            jumpKind = 1;
                        } else {
                            jumpKind = 2;
                        }
                    }

                    jumping = true;
                    // flipSide records whether jumpHeading lies 16 or more steps above
                    // targetHeading (1) or fewer (2); a chained jump keeps its earlier side.
                    diff = (byte)(jumpHeading - targetHeading);
                    if (diff < 0) {
                        diff = (byte)(diff + 32);
                    }

                    if (!jumpChain) {
                        if (diff >= 16) {
                            flipSide = 1;
                        } else {
                            flipSide = 2;
                        }
                    }

                    byte low = 30;
                    byte high = 2;

                    // Arc n, from 1 on, covers headings 4n−2 to 4n+1, so heading 9 falls in arc 2
                    // (6 to 9). Arc 0 wraps: 30, 31, 0 and 1.
                    for(byte arc = 0; arc < 8; ++arc) {
                        if (low > high ? jumpHeading >= low || jumpHeading < high : jumpHeading >= low && jumpHeading < high) {
                            arcIndex = arc;
                            break;
                        }

                        low = (byte)(low + 4);
                        if (low > 31) {
                            low -= 32;
                        }

                        high = (byte)(high + 4);
                    }

                    // Kind 2 shows one fixed frame from turnTable for three frames and costs a
                    // third of the speed: 12000 drops to 8000.
                    if (jumpKind == 2) {
                        if (flipSide == 2) {
                            displayHeading = (byte)turnTable[arcIndex][2];
                            transform = (short)turnTable[arcIndex][3];
                        } else {
                            displayHeading = (byte)turnTable[arcIndex][0];
                            transform = (short)turnTable[arcIndex][1];
                        }

                        jumpFrames = 3;
                        speed = (short)(speed - speed / 3);
                    } else if (!jumpChain) {
                        setFrame((byte)0);
                        byte stageIndex = computeStage();
                        phaseLength = phaseTable[stageIndex * 3];
                        stageLimit = phaseTable[stageIndex * 3 + 1];
                        speedDecay = (short)(speed / phaseTable[stageIndex * 3 + 2]);
                        phaseCounter = 0;
                        stageCount = 0;
                    } else {
                        // A chained kind-1 jump keeps its counters and shows the current phase for
                        // the new arc.
                        setFrame(animPhase);
                    }

                    // The car now travels along jumpHeading, and hard steering is cleared so no
                    // turn carries into the jump.
                    targetHeading = jumpHeading;
                    headingFine = (short)(targetHeading * 10);
                    resetTurn();
                    updateVelocity();
                }
            }

        }
    }

    /**
     * Maps speed to row 0 to 3 and sets stage to 24, 16, 8 or 0, so faster cars start earlier in
     * wobbleTable, whose first block peaks at 12, the second at 8 and the rest at 4. Example:
     * speed 12000 passes only 11264, giving row 1 and stage 16.
     */
    private byte computeStage() {
        byte result = 0;
        stage = 24;
        if (speed > 18773) {
            result = 3;
            stage = 0;
        } else if (speed > 15018) {
            result = 2;
            stage = 8;
        } else if (speed > 11264) {
            result = 1;
            stage = 16;
        }

        return result;
    }

    /**
     * frameTable rows come in pairs per arc, the first for flipSide 1 and the second otherwise;
     * each row holds four phases as image index and transform pairs.
     */
    private void setFrame(byte phase) {
        if (flipSide == 1) {
            displayHeading = (byte)frameTable[arcIndex * 2][phase * 2];
            transform = (short)frameTable[arcIndex * 2][phase * 2 + 1];
        } else {
            displayHeading = (byte)frameTable[arcIndex * 2 + 1][phase * 2];
            transform = (short)frameTable[arcIndex * 2 + 1][phase * 2 + 1];
        }

    }

    /**
     * Uses entryHeadings when targetHeading is below 4 or at least 21, exitHeadings otherwise, and
     * is true when targetHeading lies 0 to 15 steps above jumpHeading around the circle: target 2
     * against 31 gives 2 + 32 − 31 = 3.
     */
    private boolean canEnter() {
        byte heading = targetHeading;
        if (targetHeading < 4 || targetHeading >= 21) {
            jumpHeading = entryHeadings[bestCell - 3];
        } else {
            jumpHeading = exitHeadings[bestCell - 3];
        }

        if (heading < jumpHeading) {
            heading = (byte)(heading + 32);
        }

        return (byte)(heading - jumpHeading) < 16;
    }

    /**
     * Scans candidateCells from index for a ramp cell other than bestCell, makes it bestCell and
     * leaves candidateIndex just past it; when the scan runs out it returns false with
     * candidateIndex at the scan end.
     */
    private boolean nextCandidate(byte index) {
        int i;
        for(i = index; i < 4; ++i) {
            byte cell = candidateCells[i];
            if (cell != bestCell && cell >= 3 && cell < 19) {
                bestCell = cell;
                candidateIndex = (byte)(i + 1);
                return true;
            }
        }

        candidateIndex = (byte)i;
        return false;
    }

    /**
     * The map holds 48-pixel tiles, 24 per row, each split into 4 by 4 cells of 12 pixels. For x
     * 100 and y 60 the tile is map entry 1 * 24 + 2 = 26 and the cell is row 1, column 0, index 4
     * within it.
     */
    private byte lookupTile(short x, short y) {
        int column = x % 48 / 12;
        int row = y % 48 / 12 * 4;
        int tile = RaceCanvas.trackIndexMaps[RaceCanvas.trackIndex][y / 48 * 24 + x / 48];
        // Map bytes are read as unsigned values 0 to 255.
        if (tile < 0) {
            tile += 256;
        }

        int tileId = RaceCanvas.trackOffsets[RaceCanvas.trackIndex][tile] + RaceCanvas.trackOffset;
        // Only the low five bits form the cell type.
        return (byte)(RaceCanvas.trackCells[tileId * 4 * 4 + row + column] & 31);
    }

    /**
     * With bits 13–14 clear it moves trackPos by step and ends the marker loop; otherwise it moves
     * one word less (with step 2, one word), so the word after this entry is read as the next
     * marker.
     */
    private boolean advanceTrack(short marker, byte step) {
        boolean result;
        if ((marker & 0x6000) == 0) {
            trackPos = (short)(trackPos + step);
            result = true;
        } else {
            trackPos = (short)(trackPos + (step - 1));
            result = false;
        }

        return result;
    }

    /**
     * directionTable holds an x and a y entry per heading; y is negated, so a positive table entry
     * decreases y.
     */
    private void updateVelocity() {
        velX = speed * RaceCanvas.directionTable[targetHeading * 2] / 1024;
        velY = -(speed * RaceCanvas.directionTable[targetHeading * 2 + 1]) / 1024;
    }

    /**
     * Inverts updateVelocity through the larger velocity component, which loses least to rounding:
     * velX 4096 with table entry 512 gives 4096 * 1024 / 512 = 8192. A zero table entry falls back
     * to a shift instead of a division.
     */
    private void computeSpeed() {
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        int component;
        if (absX > absY) {
            component = Math.abs(RaceCanvas.directionTable[targetHeading * 2]);
            if (component != 0) {
                speed = (short)(absX * 1024 / component);
            } else {
                speed = (short)(absX * 1024 >> 16);
            }
        } else {
            component = Math.abs(RaceCanvas.directionTable[targetHeading * 2 + 1]);
            if (component != 0) {
                speed = (short)(absY * 1024 / component);
            } else {
                speed = (short)(absY * 1024 >> 16);
            }
        }

    }

    private void applySlow() {
        // sliding was set by the previous frame's updateTurnTarget; while set, speed drops 405 a
        // frame down to 7168 and acceleration starts over.
        if (surfaceMode == 1 && !jumping && sliding) {
            speedStep = 0;
            speed = (short)(speed - 405);
            if (speed < 7168) {
                speed = 7168;
            }

            updateVelocity();
        }

    }

    private void updateSpeed() {
        // Braking applies on the ground when key code 53 is held at speed 7168 or more, after the
        // finish, or during a spin.
        if (!jumping && (RaceCanvas.keyCode == 53 && speed >= 7168 || finished || spinning)) {
            speedStep = 0;
            // After the finish speed drops 3300 a frame; at 0 the canvas enters state 5 with
            // message 1 and messageKind 1, or 3 while messageTimer is still running.
            if (finished) {
                speed -= 3300;
                if (speed <= 0) {
                    speed = 0;
                    RaceCanvas.stateTimer = GameConstants.stateDurations[5];
                    if (RaceCanvas.messageTimer == 0) {
                        RaceCanvas.messageKind = 1;
                    } else {
                        RaceCanvas.messageKind = 3;
                    }

                    RaceCanvas.message = GameConstants.messages[1];
                    RaceCanvas.state = 5;
                }

                // Below 11264 a car shown at heading 16 is turned to 15 once, and a moving car
                // raises skidFlag for one pair of tire marks.
                if (speed < 11264 && displayHeading == 16) {
                    if (speed != 0) {
                        ++skidFlag;
                    }

                    displayHeading = 15;
                }
            } else if (spinning) {
                speed -= spinDecel;
            } else {
                // The key brake grows each frame along speedLoss scaled by 12/8, taking 192, 288,
                // 336 and so on up to 5100, and never goes below 7168.
                speed -= speedLoss[accelIndex] * 12 / 8;
                ++accelIndex;
                if (accelIndex > 9) {
                    accelIndex = 9;
                }

                if (speed < 7168) {
                    speed = 7168;
                }
            }

            updateVelocity();
        } else if (!sliding && !jumping && !spinning) {
            // accelIndex restarts so the next braking starts at the smallest loss.
            accelIndex = 0;
            if (speedStep == 0) {
                // Speed picks the starting step: 0 gives 15 (gain index 5), 11264 gives 9, and
                // 22528 gives 0. The step then climbs 3 per frame (2 in steer state 1), up to 27,
                // which is index 9.
                speedStep = (byte)((5 - speed * 5 / 22528) * 3);
            }

            // From standstill, step 15 gives 73 * 12 / 8 = 109, then step 18 gives 192.
            short gain = (short)(speedGain[speedStep / 3] * 12 / 8);
            // Steer state 1 keeps 80 percent of the gain and climbs more slowly; state 2 keeps 90
            // percent.
            if (steerState == 1) {
                gain = (short)(gain * 8 / 10);
                speedStep += 2;
            } else if (steerState == 2) {
                gain = (short)(gain * 9 / 10);
                speedStep += 3;
            } else {
                speedStep += 3;
            }

            speed += gain;
            if (speed > 22528) {
                speed = 22528;
            }

            if (speedStep > 27) {
                speedStep = 27;
            }

            updateVelocity();
        }

    }

    private void planTurn() {
        // Turning outside hard steering: key code 54 moves headingFine down and 52 moves it up by
        // stepSize. With neither key, on open track the heading returns toward homeHeading by 7
        // tenths a frame the short way round: target 2 with home 30 turns down through 1, 0 and
        // 31.
        if (steerState == 0 && speed != 0 && !jumping && !spinning) {
            if (RaceCanvas.keyCode == 54 && !finished) {
                turnBackward(stepSize);
            } else if (RaceCanvas.keyCode == 52 && !finished) {
                turnForward(stepSize);
            } else if (surfaceMode == 0 && targetHeading != homeHeading) {
                if (targetHeading > homeHeading) {
                    if (targetHeading - homeHeading < 16) {
                        turnBackward((short)7);
                    } else {
                        turnForward((short)7);
                    }
                } else if (homeHeading - targetHeading < 16) {
                    turnForward((short)7);
                } else {
                    turnBackward((short)7);
                }
            }

        }
    }

    private void turnBackward(short amount) {
        decreaseFine(amount);
        syncHeading();
    }

    /**
     * Keeps headingFine in 0 to 319, tenths of the 32 headings.
     */
    private void decreaseFine(short amount) {
        headingFine = (short)(headingFine - amount);
        if (headingFine < 0) {
            headingFine = (short)(headingFine + 320);
        }

    }

    private void turnForward(short amount) {
        increaseFine(amount);
        syncHeading();
    }

    private void increaseFine(short amount) {
        headingFine = (short)(headingFine + amount);
        if (headingFine >= 320) {
            headingFine = (short)(headingFine - 320);
        }

    }

    /**
     * Rounds tenths to the nearest heading, so 315 to 319 give 32, which wraps to 0; the displayed
     * heading follows exactly here.
     */
    private void syncHeading() {
        targetHeading = (byte)((headingFine + 5) / 10);
        if (targetHeading >= 32) {
            targetHeading = 0;
        }

        displayHeading = targetHeading;
        updateVelocity();
    }

    /**
     * Ends hard steering and clears its two accumulators and turnCount.
     */
    private void resetTurn() {
        steerState = 0;
        turnAccumB = 0;
        turnAccumA = 0;
        turnCount = 0;
    }

    /**
     * Steer state 1 is hard steering toward steerSide (1 for key code 54, 2 for 52), and state 2
     * winds the display back to targetHeading. In state 1 the other key, or no key, moves to state
     * 2 unless the display already matches, which ends steering at once.
     */
    private void updateSteer() {
        if (steerState == 1) {
            if (RaceCanvas.keyCode == 54) {
                if (steerSide == 1) {
                    steerRight();
                } else if (targetHeading == displayHeading) {
                    resetTurn();
                } else {
                    // Releasing or reversing the key enters steer state 2, where the display steps
                    // one heading per frame back to the target before steering ends.
                    steerState = 2;
                    stepDown();
                }
            } else if (RaceCanvas.keyCode == 52) {
                if (steerSide == 2) {
                    steerLeft();
                } else if (targetHeading == displayHeading) {
                    resetTurn();
                } else {
                    steerState = 2;
                    stepUp();
                }
            } else if (targetHeading == displayHeading) {
                resetTurn();
            } else {
                steerState = 2;
                stepToward();
            }
        } else if (steerState == 2) {
            // In state 2 the original key restarts hard steering in the same frame: holdKey is set
            // to 19, and the 10 added by updateHold passes its threshold of 8.
            if (RaceCanvas.keyCode == 54) {
                if (steerSide == 1) {
                    holdKey54 = 19;
                    steerState = 0;
                    updateHold();
                } else {
                    stepDown();
                }
            } else if (RaceCanvas.keyCode == 52) {
                if (steerSide == 2) {
                    holdKey52 = 19;
                    steerState = 0;
                    updateHold();
                } else {
                    stepUp();
                }
            } else {
                stepToward();
            }
        } else if (surfaceMode == 0) {
            holdKey54 = 0;
            holdKey52 = 0;
        } else {
            updateHold();
        }

    }

    /**
     * A press adds 10 against a threshold of 8, so one frame on key code 54 or 52 starts hard
     * steering that way, resets the counters and turns once.
     */
    private void updateHold() {
        if (RaceCanvas.keyCode == 54 && !jumping && !spinning) {
            holdKey52 = 0;
            holdKey54 = (byte)(holdKey54 + 10);
            if (holdKey54 >= 8) {
                holdKey54 = 0;
                steerSide = 1;
                steerState = 1;
                stepUpCount = 0;
                stepDownCount = 0;
                turnCount = 0;
                steerRight();
            }
        } else if (RaceCanvas.keyCode == 52 && !jumping && !spinning) {
            holdKey54 = 0;
            holdKey52 = (byte)(holdKey52 + 10);
            if (holdKey52 >= 8) {
                holdKey52 = 0;
                steerSide = 2;
                steerState = 1;
                stepUpCount = 0;
                stepDownCount = 0;
                turnCount = 0;
                steerLeft();
            }
        } else {
            holdKey54 = 0;
            holdKey52 = 0;
        }

    }

    /**
     * Turns headingFine down by stepSize. On a road section (mode 2) the travel heading may follow
     * only while roadHeading lies 1 to 15 steps below it; otherwise it is clamped to roadHeading.
     */
    private void steerRight() {
        decreaseFine(stepSize);
        byte newHeading = (byte)((headingFine + 5) / 10);
        if (newHeading == 32) {
            newHeading = 0;
        }

        byte step;
        if (surfaceMode == 2) {
            byte distance = distanceDown(newHeading, roadHeading);
            if (distance < 16 && distance != 0) {
                if (newHeading != targetHeading) {
                    targetHeading = newHeading;
                    updateVelocity();
                    step = 1;
                } else {
                    step = stepSize;
                    if (step == 0) {
                        step = 1;
                    }
                }
            } else {
                targetHeading = roadHeading;
                headingFine = (short)(targetHeading * 10);
                updateVelocity();
                step = 1;
            }
        } else if (newHeading != targetHeading) {
            targetHeading = newHeading;
            updateVelocity();
            if (surfaceMode == 2) {
                step = 1;
            } else {
                step = 4;
            }
        } else {
            step = stepSize;
            if (step == 0) {
                if (surfaceMode == 2) {
                    step = 1;
                } else {
                    step = 4;
                }
            }
        }

        // A change of travel heading adds 4 to turnAccumA off road sections. Each time the sum
        // reaches 4 while the display sits fewer than 4 steps below newHeading, turnCount grows,
        // and the display is drawn turnCount steps below the target. With turnCount 3 the gap of 3
        // lets it reach 4, and a gap of 4 stops it.
        turnAccumA = (byte)(turnAccumA + step);
        byte diff = (byte)(newHeading - displayHeading);
        if (diff < 0) {
            diff = (byte)(diff + 32);
        }

        if (diff < 4 && turnAccumA >= 4) {
            turnAccumA = 0;
            ++turnCount;
        }

        displayHeading = stepDownBy(targetHeading, turnCount);
    }

    /**
     * Mirrors steerRight: headingFine goes up, roadHeading must lie 1 to 15 steps above,
     * turnAccumB counts, and the display is drawn turnCount steps above targetHeading.
     */
    private void steerLeft() {
        increaseFine(stepSize);
        byte newHeading = (byte)((headingFine + 5) / 10);
        if (newHeading == 32) {
            newHeading = 0;
        }

        byte step;
        if (surfaceMode == 2) {
            byte distance = distanceUp(newHeading, roadHeading);
            if (distance < 16 && distance != 0) {
                if (newHeading != targetHeading) {
                    targetHeading = newHeading;
                    updateVelocity();
                    step = 1;
                } else {
                    step = stepSize;
                    if (step == 0) {
                        step = 1;
                    }
                }
            } else {
                targetHeading = roadHeading;
                headingFine = (short)(targetHeading * 10);
                updateVelocity();
                step = 1;
            }
        } else if (newHeading != targetHeading) {
            targetHeading = newHeading;
            updateVelocity();
            if (surfaceMode == 2) {
                step = 1;
            } else {
                step = 4;
            }
        } else {
            step = stepSize;
            if (step == 0) {
                if (surfaceMode == 2) {
                    step = 1;
                } else {
                    step = 4;
                }
            }
        }

        turnAccumB = (byte)(turnAccumB + step);
        byte diff = (byte)(displayHeading - newHeading);
        if (diff < 0) {
            diff = (byte)(diff + 32);
        }

        if (diff < 4 && turnAccumB >= 4) {
            turnAccumB = 0;
            ++turnCount;
        }

        displayHeading = stepUpBy(targetHeading, turnCount);
    }

    /**
     * The counter is 1 after incrementing, so every call moves the display one heading down; on
     * reaching the target, steering ends and the accumulators clear, while turnCount is reset when
     * hard steering next starts.
     */
    private void stepDown() {
        stepUpCount = 0;
        ++stepDownCount;
        if (stepDownCount >= 1) {
            stepDownCount = 0;
            displayHeading = stepDownBy(displayHeading, (byte)1);
            if (displayHeading == targetHeading) {
                steerState = 0;
                turnAccumB = 0;
                turnAccumA = 0;
            }
        }

    }

    private void stepUp() {
        stepDownCount = 0;
        ++stepUpCount;
        if (stepUpCount >= 1) {
            stepUpCount = 0;
            displayHeading = stepUpBy(displayHeading, (byte)1);
            if (displayHeading == targetHeading) {
                steerState = 0;
                turnAccumB = 0;
                turnAccumA = 0;
            }
        }

    }

    /**
     * Winds back against the turn: a right turn (side 1) left the display below the target, so it
     * steps up.
     */
    private void stepToward() {
        if (steerSide == 1) {
            stepUp();
        } else {
            stepDown();
        }

    }

    /**
     * Counts single steps up around the circle: from 30 to 2 is 4.
     */
    private byte distanceUp(byte from, byte to) {
        byte heading = from;

        byte count;
        for(count = 0; heading != to; ++count) {
            heading = stepUpBy(heading, (byte)1);
        }

        return count;
    }

    /**
     * Counts single steps down around the circle: from 2 to 30 is 4.
     */
    private byte distanceDown(byte from, byte to) {
        byte heading = from;

        byte count;
        for(count = 0; heading != to; ++count) {
            heading = stepDownBy(heading, (byte)1);
        }

        return count;
    }

    /**
     * Each step wraps −1 to 31.
     */
    private byte stepDownBy(byte heading, byte steps) {
        for(int i = 0; i < steps; ++i) {
            --heading;
            if (heading < 0) {
                heading = (byte)(heading + 32);
            }
        }

        return heading;
    }

    private byte stepUpBy(byte heading, byte steps) {
        for(int i = 0; i < steps; ++i) {
            ++heading;
            if (heading >= 32) {
                heading = 0;
            }
        }

        return heading;
    }

    private void updateTurnTarget() {
        // sliding is cleared every frame and can be set again only in a curve.
        sliding = false;
        if (surfaceMode != 0) {
            if (surfaceMode == 2) {
                // On a road section with steering active, the window is roadHeading 1 to 15 steps
                // above targetHeading. Inside it key code 54 gives assist 1 and no key gives 10;
                // outside it the key gives 3, and without the key the heading snaps to
                // roadHeading. The alternate table mirrors this downward with key code 52.
                if (steerState != 0) {
                    byte distance;
                    if (useAltTable == 0) {
                        distance = distanceUp(targetHeading, roadHeading);
                        if (distance < 16 && distance != 0) {
                            if (RaceCanvas.keyCode == 54) {
                                assistLevel = 1;
                            } else {
                                assistLevel = 10;
                            }
                        } else if (RaceCanvas.keyCode == 54) {
                            assistLevel = 3;
                        } else {
                            assistLevel = 0;
                            targetHeading = roadHeading;
                            headingFine = (short)(targetHeading * 10);
                            updateVelocity();
                        }
                    } else {
                        distance = distanceDown(targetHeading, roadHeading);
                        if (distance < 16 && distance != 0) {
                            if (RaceCanvas.keyCode == 52) {
                                assistLevel = 1;
                            } else {
                                assistLevel = 10;
                            }
                        } else if (RaceCanvas.keyCode == 52) {
                            assistLevel = 3;
                        } else {
                            assistLevel = 0;
                            targetHeading = roadHeading;
                            headingFine = (short)(targetHeading * 10);
                            updateVelocity();
                        }
                    }
                } else {
                    // When steering stops, roadHeading becomes the new home heading and the car
                    // returns to open-track handling.
                    homeHeading = roadHeading;
                    surfaceMode = 0;
                }
            } else {
                // In a curve, the position is moved into the diagonal x + y and y − x coordinates
                // used for the curve centre.
                short x = (short)(posX >> 16);
                if (x >= trackWidth) {
                    x = (short)(x - trackWidth);
                }

                short y = (short)(posY >> 16);
                short sum = (short)(y + x);
                short diff = (short)(y - x);
                int dx = sum - checkX;
                int dy = diff - checkY;
                // The squared distance from the centre is ranked against the three limits of the
                // curve class; class 0 uses 2304, 5184 and 9216, so 3000 falls in ring 1.
                int distSq = dx * dx + dy * dy;
                byte ring;
                if (distSq < curveThresholds[curveClass * 3]) {
                    ring = 0;
                } else if (distSq < curveThresholds[curveClass * 3 + 1]) {
                    ring = 1;
                } else if (distSq < curveThresholds[curveClass * 3 + 2]) {
                    ring = 2;
                } else {
                    ring = 3;
                }

                // With dx 0 the slope cannot be formed, so the target is left as it was this
                // frame.
                if (dx == 0) {
                    return;
                }

                // Picks the direction slot from the quadrant and the slope dy/dx.
                short slot = 0;
                // Base slot by quadrant: 0 for dx > 0 with dy ≥ 0, 18 for dx > 0 with dy < 0, 36
                // for dx < 0 with dy < 0, and 54 for dx < 0 with dy ≥ 0.
                if (dx > 0) {
                    if (dy < 0) {
                        dy = -dy;
                        slot = (short)(slot + 18);
                    }
                } else {
                    dx = -dx;
                    slot = (short)(slot + 36);
                    if (dy < 0) {
                        dy = -dy;
                    } else {
                        slot = (short)(slot + 18);
                    }
                }

                byte base = 0;
                // slope is dy / dx in 1/256 units, and each sliceLimits entry it reaches moves two
                // slots on: dx 100 and dy 50 give 128, past 25 and 78 but below 137, so slot 4.
                short slope = (short)(dy * 256 / dx);

                for(int i = 0; i < 9 && slope >= sliceLimits[i]; ++i) {
                    slot = (short)(slot + 2);
                }

                byte distance;
                // Each slot holds a normal and an alternate heading. Near rings bend the normal
                // target down by 2 or 1 and far rings up by 1 or 2: slot 4 gives base 14, so ring
                // 0 aims at 12.
                if (useAltTable == 0) {
                    base = curveHeadings[slot];
                    byte target;
                    if (ring == 0) {
                        target = stepDownBy(base, (byte)2);
                    } else if (ring == 1) {
                        target = stepDownBy(base, (byte)1);
                    } else if (ring == 3) {
                        target = stepUpBy(base, (byte)2);
                    } else {
                        target = stepUpBy(base, (byte)1);
                    }

                    // With the target 1 to 15 steps above, key code 54 sets assist 3; without it
                    // the rate is 14, and a gap over 2 also marks the car as sliding, which brakes
                    // it next frame. Outside that window the key gives 3 and no key gives 0.
                    distance = distanceUp(targetHeading, target);
                    if (distance < 16 && distance != 0) {
                        if (RaceCanvas.keyCode == 54) {
                            assistLevel = 3;
                        } else {
                            if (distance > 2) {
                                sliding = true;
                            }

                            assistLevel = 14;
                        }
                    } else if (RaceCanvas.keyCode == 54) {
                        assistLevel = 3;
                    } else {
                        assistLevel = 0;
                    }
                } else {
                    // The alternate direction mirrors this: near rings bend up, far rings down,
                    // and the distance is counted downward against key code 52.
                    base = curveHeadings[slot + 1];
                    byte target;
                    if (ring == 0) {
                        target = stepUpBy(base, (byte)2);
                    } else if (ring == 1) {
                        target = stepUpBy(base, (byte)1);
                    } else if (ring == 3) {
                        target = stepDownBy(base, (byte)2);
                    } else {
                        target = stepDownBy(base, (byte)1);
                    }

                    distance = distanceDown(targetHeading, target);
                    if (distance < 16 && distance != 0) {
                        if (RaceCanvas.keyCode == 52) {
                            assistLevel = 3;
                        } else {
                            if (distance > 2) {
                                sliding = true;
                            }

                            assistLevel = 14;
                        }
                    } else if (RaceCanvas.keyCode == 52) {
                        assistLevel = 3;
                    } else {
                        assistLevel = 0;
                    }
                }
            }

        }
    }

    // The limit holds a 14-bit signed coordinate; the marker's top bit selects the crossing direction.
    private boolean crossedMarker(short value, short limit, short marker) {
        short bound;
        // Bit 13 is the sign, so 0x2064 extends to −8092, while 100 stays 100.
        if ((limit & 8192) != 0) {
            bound = (short)(limit | 0xC000);
        } else {
            bound = (short)(limit & 16383);
        }

        boolean result;
        // With marker bit 15 clear the line counts as crossed once value drops below the bound;
        // with it set, once value rises above it.
        if ((marker & 0x8000) == 0) {
            if (value >= bound) {
                result = false;
            } else {
                result = true;
            }
        } else if (value <= bound) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    private void spawnSparks() {
        // Sparks appear only while moving on cell types 2 and 20; during a spin or a kind-1 jump
        // they appear only on stages that are multiples of 8.
        if (speed > 0 && (bestCell == 2 || bestCell == 20) && (!spinning || stage % 8 == 0) && (jumpKind != 1 || stage % 8 == 0)) {
            byte heading = displayHeading;
            if (jumpKind == 1) {
                if (flipSide == 1) {
                    heading = flipOffsets[arcIndex * 2];
                } else {
                    heading = flipOffsets[arcIndex * 2 + 1];
                }
            }

            // Each side claims the first free slot of the four; with no slot free, that side gets
            // no spark.
            for(int side = 0; side < 2; ++side) {
                int slot = 0;
                while (slot < 4) {
                    if ((sparks[slot][0] & 0x8000) != 0) {
                        ++slot;
                        continue;
                    }

                    // A new spark has bit 15 set and a counter of 0 or 2, which selects which pair
                    // of spark images it shows.
                    sparks[slot][0] = RaceCanvas.randomBelow(1) == 0 ? (short)-32768 : (short)-32766;
                    if (side == 0) {
                        // Starts at the wheel offset for the displayed heading, shifted like the
                        // car sprite, with the same +40 on y used by draw.
                        sparks[slot][1] = (short)((posX >> 16) + offsetsA[displayHeading * 2] * 12 / 8 - 4 + 4);
                        sparks[slot][2] = (short)((posY >> 16) + offsetsA[displayHeading * 2 + 1] * 12 / 8 - 4 + 40);
                    } else {
                        sparks[slot][1] = (short)((posX >> 16) + offsetsB[displayHeading * 2] * 12 / 8 - 4 + 4);
                        sparks[slot][2] = (short)((posY >> 16) + offsetsB[displayHeading * 2 + 1] * 12 / 8 - 4 + 40);
                    }

                    // A spark keeps two thirds of the car's whole-pixel velocity and starts a
                    // third of a frame's travel ahead.
                    sparks[slot][3] = (short)(shortVelX * 2 / 3);
                    sparks[slot][4] = (short)(shortVelY * 2 / 3);
                    sparks[slot][1] = (short)(sparks[slot][1] + shortVelX * 1 / 3);
                    sparks[slot][2] = (short)(sparks[slot][2] + shortVelY * 1 / 3);
                    break;
                }
            }

        }
    }

    private void updateSparks() {
        // Each live spark moves by its velocity and its counter rises. It dies when the low three
        // bits reach 2 or 4, so one started at 0 shows counters 0 and 1, and one started at 2
        // shows 2 and 3; all die once the race is over.
        for(int i = 0; i < 4; ++i) {
            if ((sparks[i][0] & 0x8000) != 0) {
                ++sparks[i][0];
                sparks[i][1] = (short)(sparks[i][1] + sparks[i][3]);
                sparks[i][2] = (short)(sparks[i][2] + sparks[i][4]);
                if ((sparks[i][0] & 7) == 2 || (sparks[i][0] & 7) == 4 || finished) {
                    sparks[i][0] = 0;
                }
            }
        }

    }

    private void updateSounds() {
        // engineDirty takes priority and leaves crashPending for a later frame; the engine sound
        // restarts only when its state is 1.
        if (engineDirty) {
            engineDirty = false;
            if (RaceCanvas.engineSound.getState() == 1) {
                stopSounds();
                RaceCanvas.playSound(RaceCanvas.engineSound);
            }
        } else if (crashPending) {
            crashPending = false;
            stopSounds();
            RaceCanvas.playSound(RaceCanvas.crashSound);
        }

    }

    /**
     * Stops whichever sound reports state 0 before another starts.
     */
    private void stopSounds() {
        if (RaceCanvas.engineSound.getState() == 0) {
            RaceCanvas.engineSound.stop();
        }

        if (RaceCanvas.crashSound.getState() == 0) {
            RaceCanvas.crashSound.stop();
        }

    }

    /**
     * Shared images: 0–8 and 9–13 as built by loadCarImages.
     */
    public static Image[] carImages = new Image[14];
    public static byte defaultCell;
    /**
     * Index of the current entry in courseCodes for the active track.
     */
    public static short trackPos;
    /**
     * engineDirty asks updateSounds to restart the engine sound; crashPending asks for the crash
     * sound.
     */
    public static boolean engineDirty;
    public static boolean crashPending;
    public static boolean turnStarted;
    public static boolean collisionFlag;
    public static byte sparkBase;
    /**
     * Heading 0 to 31 of the drawn sprite, except during a jump, when it holds a car image index.
     */
    public byte displayHeading;
    /**
     * The upper 16 bits are the world pixel.
     */
    public int posX;
    public int posY;
    public short screenX;
    public short screenY;
    /**
     * Heading in tenths, 0 to 319, from which targetHeading is rounded.
     */
    public short headingFine;
    public short lastHeadingFine;
    public boolean finished;
    /**
     * Acceleration caps it at 22528, and the braking key never takes it below 7168.
     */
    public short speed;
    public boolean jumping;
    /**
     * 0 none, 1 animated jump ending at the restart point unless finished, 2 short three-frame
     * hop.
     */
    public byte jumpKind;
    /**
     * 0 none, 1 hard steering, 2 winding the display back.
     */
    public byte steerState;
    public boolean spinning;
    public boolean spinReverse;
    public boolean spinPause;
    /**
     * An x and y pair per heading, scaled by 12/8 where used, placing the sprite and map probe
     * relative to the position.
     */
    public static final byte spriteOffsets[] = new byte[]{
        -3, 3, -3, 3, -2, 3, -1, 4, 0, 4, 
        1, 4, 2, 3, 3, 3, 3, 3, 3, 3,
        3, 2, 4, 1, 4, 0, 4, -1, 3, -2,
        3, -3, 3, -3, 3, -3, 2, -3, 1, -4, 
        0, -4, -1, -4, -2, -3, -3, -3, -3, -3, 
        -3, -3, -3, -2, -4, -1, -4, 0, -4, 1,
        -3, 2, -3, 3};
    /**
     * Indexed by speedStep / 3 and scaled by 12/8 when applied.
     */
    public static final short speedGain[] = new short[]{8, 12, 18, 27, 42, 73, 128, 225, 393, 650};
    /**
     * Indexed by accelIndex, which climbs to 9 while braking continues.
     */
    public static final short speedLoss[] = new short[]{128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400};
    /**
     * Per-heading x and y offsets of one side's wheel for tire marks and sparks; offsetsB holds
     * the other side.
     */
    public static final byte offsetsA[] = new byte[]{
        0, -6, -1, -7, -2, -6, -3, -6, -4, -5,
        -5, -4, -6, -3, -6, -3, -6, 0, -7, 1,
        -6, 2, -6, 3, -5, 4, -4, 5, -3, 6,
        -3, 6, 0, 6, 1, 7, 2, 6, 3, 6,
        4, 5, 5, 4, 6, 3, 6, 3, 6, 0, 
        7, -1, 6, -2, 6, -3, 5, -4, 4, -5, 
        3, -6, 3, -6};
    public static final byte offsetsB[] = new byte[]{
        6, 0, 6, -3, 6, -3, 5, -4, 4, -5, 
        3, -6, 3, -6, 2, -6, 1, -7, 0, -6, 
        -3, -6, -4, -5, -5, -4, -6, -3, -6, -2,
        -7, -1, -6, 0, -6, 3, -6, 3, -5, 4, 
        -4, 5, -3, 6, -2, 6, -1, 7, 0, 6,
        3, 6, 3, 6, 4, 5, 5, 4, 6, 3,
        6, 2, 7, 1};
    public static final byte tireOffsets[] = new byte[]{
        5, -5, 4, -6, 3, -6, 1, -7, 0, -8,
        -1, -7, -3, -6, -4, -6, -5, -5, -6, -4,
        -6, -3, -7, -1, -8, 0, -7, 1, -6, 3,
        -6, 4, -5, 5, -4, 6, -3, 6, -1, 7,
        0, 8, 1, 7, 3, 6, 4, 6, 5, 5,
        6, 4, 6, 3, 7, 1, 8, 0, 7, -1,
        6, -3, 6, -4};
    /**
     * Priority of each cell type in computeCandidates.
     */
    public static final byte cellScores[] = new byte[]{0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1};
    /**
     * Per arc: image and transform for flipSide 1, then for flipSide 2.
     */
    public static final short turnTable[][] = {
        {7, 90, 7, 16384},
        {5, 90, 5, 8282},
        {7, 180, 7, 8282},
        {5, 180, 5, 8192},
        {7, 270, 7, 8192},
        {5, 270, 5, 8462},
        {7, 0, 7, 16474},
        {5, 0, 5, 16384}};
    /**
     * Heading used for sprite offsets in a kind-1 jump, two per arc by flipSide.
     */
    public static final byte flipOffsets[] = new byte[]{8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20};
    public static final short frameTable[][] = {
        {7, 180, 8, 180, 8, 8282, 7, 8282},
        {7, 16474, 8, 16474, 8, 0, 7, 0},
        {5, 16384, 6, 16384, 6, 0, 5, 0},
        {5, 180, 6, 180, 6, 8192, 5, 8192},
        {7, 270, 8, 270, 8, 8192, 7, 8192},
        {7, 16384, 8, 16384, 8, 90, 7, 90},
        {5, 270, 6, 270, 6, 8462, 5, 8462},
        {5, 8282, 6, 8282, 6, 90, 5, 90},
        {7, 0, 8, 0, 8, 16474, 7, 16474},
        {7, 8282, 8, 8282, 8, 180, 7, 180},
        {5, 0, 6, 0, 6, 16384, 5, 16384},
        {5, 8192, 6, 8192, 6, 180, 5, 180},
        {7, 90, 8, 90, 8, 16384, 7, 16384},
        {7, 8192, 8, 8192, 8, 270, 7, 270},
        {5, 90, 6, 90, 6, 8282, 5, 8282},
        {5, 8462, 6, 8462, 6, 270, 5, 270}};
    /**
     * Per computeStage row: frames per animation stage, stages before landing, and the divisor for
     * per-frame speed loss.
     */
    public static final byte phaseTable[] = new byte[]{
        2, 8, 12, 2, 12, 19, 
        1, 16, 25, 1, 20, 30};
    /**
     * Pixel shift by stage in four blocks of 8.
     */
    public static final byte wobbleTable[] = new byte[]{0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1};
    public static final byte flipWobble[] = new byte[]{0, 2, 3, 2};
    /**
     * Jump heading per ramp cell type 3 to 18; exitHeadings serves when targetHeading is 4 to 20.
     */
    public static final byte entryHeadings[] = new byte[]{
        15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 
        17, 3, 21, 7, 25, 11};
    public static final byte exitHeadings[] = new byte[]{15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
    /**
     * The four cells under the car, in the order nextCandidate scans them.
     */
    public static byte candidateCells[] = new byte[4];
    /**
     * Per heading, a base image index 0 to 4 and the transform passed to drawImage, so five images
     * cover all 32 headings.
     */
    public static final short frameInfo[][] = {
        {4, 90},
        {3, 90},
        {2, 90},
        {1, 90},
        {0, 90},
        {1, 8282},
        {2, 8282},
        {3, 8282},
        {4, 180},
        {3, 180},
        {2, 180},
        {1, 180},
        {0, 180},
        {1, 16564},
        {2, 16564},
        {3, 16564},
        {4, 270},
        {3, 270},
        {2, 270},
        {1, 270},
        {0, 270},
        {1, 8462},
        {2, 8462},
        {3, 8462},
        {4, 0},
        {3, 0},
        {2, 0},
        {1, 0},
        {0, 0},
        {1, 16384},
        {2, 16384},
        {3, 16384}};
    /**
     * Three squared ring limits per curve class.
     */
    public static final int curveThresholds[] = new int[]{2304, 5184, 9216, 20736, 28224, 36864, 57600, 69696, 82944};
    /**
     * Rising slope limits in 1/256 units.
     */
    public static final short sliceLimits[] = new short[]{25, 78, 137, 210, 312, 479, 844, 2599, 32767};
    /**
     * Four quadrants of nine slots, each holding a normal and an alternate heading.
     */
    public static final byte curveHeadings[] = new byte[]{
        16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 
        11, 27, 10, 26, 9, 25, 8, 24, 16, 0,
        17, 1, 18, 2, 19, 3, 20, 4, 21, 5,
        22, 6, 23, 7, 24, 8, 0, 16, 31, 15,
        30, 14, 29, 13, 28, 12, 27, 11, 26, 10,
        25, 9, 24, 8, 0, 16, 1, 17, 2, 18,
        3, 19, 4, 20, 5, 21, 6, 22, 7, 23,
        8, 24};
    /**
     * 0 open track, 1 curve, 2 road section; set by followTrack markers and reset to 0 when a road
     * section or jump restart ends.
     */
    private byte surfaceMode;
    private int velX;
    private int velY;
    private short shortVelX;
    private short shortVelY;
    private byte targetHeading;
    private byte roadHeading;
    private byte homeHeading;
    /**
     * Tenths of a heading turned per frame by the keys.
     */
    private byte stepSize;
    /**
     * Turn rate for the next frame in a curve or road section.
     */
    private byte assistLevel;
    private byte useAltTable;
    private byte curveClass;
    private short checkX;
    private short checkY;
    private byte holdKey52;
    private byte holdKey54;
    private byte steerSide;
    private byte stepUpCount;
    private byte stepDownCount;
    private byte turnAccumA;
    private byte turnAccumB;
    private byte turnCount;
    private byte bestCell;
    private byte lastCell;
    private byte candidateIndex;
    private byte jumpHeading;
    private byte animPhase;
    private byte flipSide;
    private byte arcIndex;
    private short transform;
    private byte phaseLength;
    private byte stageLimit;
    private byte phaseCounter;
    private byte stageCount;
    private byte savedHeading;
    /**
     * Restart point and course position recorded by the last type-2048 marker.
     */
    private short restartX;
    private short restartY;
    private short restartPos;
    /**
     * Index into wobbleTable for jumps and spins.
     */
    private byte stage;
    private byte jumpFrames;
    private byte overlayPending;
    private byte finishCountdown;
    private boolean jumpChain;
    private short speedDecay;
    private short spinDecel;
    private byte accelIndex;
    private byte speedStep;
    private boolean sliding;
    private byte tireHeading;
    private byte skidFlag;
    private byte spinSteps;
    /**
     * Four slots holding flags and counter, x, y, x velocity and y velocity.
     */
    private short sparks[][] = new short[4][5];
}
